/*
 * Keeps unread counters fetched by polling. The four home-page counters are set or cleared one by
 * one, but weiboCount is a cached sum that no setter or clear method touches. Callers must call
 * calculateWeiboCount or updateWeiboCount after changing them. Example: information 2, notice 1,
 * homework 0 and activity 3 give 6; after clearNotice, weiboCount still reads 6 until it is
 * recalculated to 5.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

/**
 * 轮询得到的各类新消息条数。weiboCount 是首页四个分类（消息、通知、作业、活动）的合计，
 * 由 calculateWeiboCount() 重新计算。
 */
public class NewMessageCount extends BaseModel {

	private int information;
	private int notice;
	private int homework;
	private int activity;
	private int weiboCount;
	// 秀教育各栏目合计
	private int allBaskEduCount;
	// 申请加入班级（新生）与申请加入群组
	private int freshmanCount;
	private int groupApplyMsgCount;

	/** 重新计算首页四个分类的合计 */
	public void calculateWeiboCount() {
		weiboCount = information + notice + homework + activity;
	}

	/** 切换机构后更新合计 */
	public void updateWeiboCount() {
		calculateWeiboCount();
	}

	public void increaseFreshmanCount() {
		// The two applicant counters only grow here; this class offers no way to reset or read
		// them.
		freshmanCount++;
	}

	public void increaseGroupApplyMsgCount() {
		groupApplyMsgCount++;
	}

	public void clearInformation() {
		information = 0;
	}

	public void clearNotice() {
		notice = 0;
	}

	public void clearHomework() {
		homework = 0;
	}

	public void clearActivity() {
		activity = 0;
	}

	public int getInformation() {
		return information;
	}

	public void setInformation(int information) {
		this.information = information;
	}

	public int getNotice() {
		return notice;
	}

	public void setNotice(int notice) {
		this.notice = notice;
	}

	public int getHomework() {
		return homework;
	}

	public void setHomework(int homework) {
		this.homework = homework;
	}

	public int getActivity() {
		return activity;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public int getWeiboCount() {
		return weiboCount;
	}

	public int getAllBaskEduCount() {
		return allBaskEduCount;
	}

	public void setAllBaskEduCount(int allBaskEduCount) {
		this.allBaskEduCount = allBaskEduCount;
	}
}

/*
 * Adds two ints to a BackgroundJob. The task compares jobTarget with the two JOB_TARGET constants
 * to choose the request. Both jobTarget and cacheId stay 0 until set.
 */
package cn.evmeza.ui.homework;

import cn.evmeza.service.job.BackgroundJob;

/**
 * 微展播后台任务。jobTarget 选择发布话题或回复，cacheId 是界面上占位条目的负数 id。
 */
public class ShowEduBackgroundJob<Result> extends BackgroundJob<Result> {

	public static final int JOB_TARGET_PUBLISH_SHOWEDU = 1;
	public static final int JOB_TARGET_REPLY = 2;

	private int jobTarget;
	private int cacheId;

	public int getJobTarget() {
		return jobTarget;
	}

	public void setJobTarget(int jobTarget) {
		this.jobTarget = jobTarget;
	}

	public int getCacheId() {
		return cacheId;
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}
}

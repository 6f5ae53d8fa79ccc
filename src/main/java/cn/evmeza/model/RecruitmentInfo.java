/*
 * Groups a recruitment with its comment data for the detail view; both parts are supplied through
 * setters after an empty construction.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

/**
 * 招聘详情：招聘信息和它的评论。
 */
public class RecruitmentInfo extends BaseModel {

	private Recruitment recruitment;
	private AppCommentInfo appComment;

	public RecruitmentInfo() {
	}

	public void setRecruitment(Recruitment recruitment) {
		this.recruitment = recruitment;
	}

	public void setAppComment(AppCommentInfo appComment) {
		this.appComment = appComment;
	}
}

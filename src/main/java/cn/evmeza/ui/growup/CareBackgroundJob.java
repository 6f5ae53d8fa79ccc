/*
 * Background job for growth records. jobTarget selects what CareBackgroundJobTask does with the
 * job, and cacheId ties the job to the record shown while it runs.
 */
package cn.evmeza.ui.growup;

import cn.evmeza.service.job.BackgroundJob;

/**
 * 成长记录后台任务。jobTarget 为 JOB_TARGET_PUBLISH_CARE 时发布一条成长记录，
 * cacheId 是界面上占位记录的负数 id。
 */
public class CareBackgroundJob<Result> extends BackgroundJob<Result> {

	public static final int JOB_TARGET_PUBLISH_CARE = 1;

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

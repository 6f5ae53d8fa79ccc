/*
 * Adds a target kind and a cache id to a background job, so the task can choose between publishing
 * a homework and publishing an answer.
 */
package cn.evmeza.ui.homework;

import cn.evmeza.service.job.BackgroundJob;

public class HomeWorkBackgroundJob<Result> extends BackgroundJob<Result> {
	/**
	 * Only these two values are handled in doExecute, and any other target leaves the result null.
	 */
	public static final int JOB_TARGET_PUBLISH_HOMEWORK = 1;
	public static final int JOB_TARGET_ANSWER = 2;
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

/*
 * Describes one queued weibo job. jobTarget holds one of the JOB_TARGET_* codes, and
 * WeiboBackgroundJobTask switches on it to choose the server call. Any other value makes that task
 * return null. cacheId is kept with the job so its placeholder can be found when the result comes
 * back.
 */
package cn.evmeza.service.job;

/**
 * 微博后台任务。jobTarget 决定 WeiboBackgroundJobTask 调用哪个发布接口，
 * cacheId 是界面上占位微博的负数 id，结果回来时再设回去。
 */
public class WeiboBackgroundJob<Result> extends BackgroundJob<Result> {

	// 发布微博（当前机构）
	public static final int JOB_TARGET_PUBLISH = 1;
	// 发布微博并同步到其他机构
	public static final int JOB_TARGET_PUBLISH_SYNC = 2;
	// 转发微博
	public static final int JOB_TARGET_TRANSPOND = 3;
	// 评论微博
	public static final int JOB_TARGET_COMMENT = 4;
	// 发布微博并带新浪微博附加数据
	public static final int JOB_TARGET_PUBLISH_WITH_SINA = 5;
	// 同步到其他机构并带新浪微博附加数据
	public static final int JOB_TARGET_PUBLISH_SYNC_WITH_SINA = 6;
	// 发布群组微博
	public static final int JOB_TARGET_PUBLISH_GROUP = 7;
	// 发布群组微博并带新浪微博附加数据
	public static final int JOB_TARGET_PUBLISH_GROUP_WITH_SINA = 8;

	private int jobTarget;
	/**
	 * Id of the placeholder weibo shown in the UI. It is only stored here and is read back by
	 * whoever handles the finished job.
	 */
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

/*
 * Personal letter job whose jobTarget tells a new letter (1) from a reply (2); equality still
 * comes only from the inherited jobTimeMillis check.
 */
package cn.evmeza.service.job;

public class PersonalLetterBackgroundJob<Result> extends BackgroundJob<Result>{

    // 私信新建
    public static final int JOB_TARGET_CREATE = 1;

    // 私信回复
    public static final int JOB_TARGET_REPLY = 2;
    
    // 某个私信/回复请求
    private int jobTarget;

    public int getJobTarget() {
        return jobTarget;
    }

    public void setJobTarget(int jobTarget) {
        this.jobTarget = jobTarget;
    }
}

/*
 * Base for queued background jobs: a job carries a parameter in, a result out, and a timestamp
 * that serves as its identity.
 */
package cn.evmeza.service.job;

/**
 * 
 * 任务队列处理类型
 * 
 *
 */
public abstract class BackgroundJob<Result> {

    //处理的任务参数
    protected JobParam param;
    
    //处理完后返回的值
    protected Result result;
    
    protected Long jobTimeMillis;

    public JobParam getParam() {
        return param;
    }

    public void setParam(JobParam param) {
        this.param = param;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Long getJobTimeMillis() {
        return jobTimeMillis;
    }

    public void setJobTimeMillis(Long jobTimeMillis) {
        this.jobTimeMillis = jobTimeMillis;
    }
    
    /**
     * Two jobs are equal when their jobTimeMillis values are equal, whatever their subclass, param
     * or result. The manager's submit methods rely on this to drop a job whose time matches one
     * already queued.
     */
    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(other == null || !(other instanceof BackgroundJob)) {
            return false;
        }
        
        BackgroundJob<Result> job = (BackgroundJob<Result>) other;
        if(!job.getJobTimeMillis().equals(this.jobTimeMillis)) {
            return false;
        }
        
        return true;
    }
}

/*
 * Worker thread that serves one shared job list in order and blocks on its own monitor while the
 * list is empty. Submitters must add jobs while holding that monitor and call notify() to wake it.
 * Subclasses supply doExecute to run a job, and onResult or onFailure to report the outcome
 * through the given Handler.
 */
package cn.evmeza.service.job;

import android.os.Handler;
import android.widget.Toast;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.NetWorkNotAvailableException;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;

import java.util.List;

/**
 * 
 * 任务队列，负责处理收到的任务请求。
 * 
 * @param <Result> 处理完后返回的数据格式。
 * 
 * 
 *
 */
public abstract class BackgroundJobTask<Result> extends Thread{

    //请求任务的队列
    private List<BackgroundJob<Result>> jobQueue; 
    
    private Handler handler;
    
    public BackgroundJobTask(Handler handler, List<BackgroundJob<Result>> jobQueue) {
        this.handler = handler;
        this.jobQueue = jobQueue;
    }

    @Override
    public void run() {
        // The loop never exits normally; after each wake-up or interrupt it goes back and checks
        // the queue again.
        while(true) {
            if(jobQueue.size() <= 0) {
                synchronized (this) {
                    // The queue is checked again under the lock, so a job added between the outer
                    // check and wait() is not missed, because the adder must hold this same lock
                    // to notify.
                    if(jobQueue.size() == 0) {
                        try {
                            //进入等待通知状态
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                continue;
            }
            
            // The head job stays in the list while doExecute runs, so the manager's duplicate
            // check also rejects an equal job submitted meanwhile.
            BackgroundJob<Result> job = jobQueue.get(0);

            Result result = null;
            try {
                result = doExecute(job);
                //从JOB队列中删除
                synchronized (this) {
                    // Removal happens under the lock because submitters change the same list while
                    // holding it.
                    jobQueue.remove(job);
                }
                job.setResult(result);
                onResult(job, handler);
            } catch (BizFailure e) {
                //从JOB队列中删除
                synchronized (this) {
                    jobQueue.remove(job);
                }
                onFailure(job, handler);
            } catch (ZYException e) {
                //从JOB队列中删除
                synchronized(this) {
                    jobQueue.remove(job);
                }
                // A missing network shows a toast first, then goes through the normal failure
                // callback.
                if(e instanceof NetWorkNotAvailableException) {
                    onNetworkNotAvailable();
                }
                onFailure(job, handler);
            }
        }
    }
    
    public abstract Result doExecute(BackgroundJob<Result> job) throws BizFailure,
            ZYException;

    public abstract void onResult(BackgroundJob<Result> job, Handler handler);

    public abstract void onFailure(BackgroundJob<Result> job, Handler handler);
    
    /**
     * Posting through the handler makes the toast run on the handler's thread rather than on this
     * worker thread.
     */
    protected void onNetworkNotAvailable() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

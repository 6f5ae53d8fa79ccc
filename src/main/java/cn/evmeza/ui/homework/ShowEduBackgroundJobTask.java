/*
 * Runs a queued ShowEdu job off the UI thread and reports back through a Handler. doExecute reads
 * the ShowEduJobParam, builds the picture and audio JSON through WeiboBackgroundJobTask helpers,
 * and calls ShowEduBiz for the chosen target. onResult or onFailure then posts the job itself with
 * an OK or NG what code, and the receiver reads the job back from msg.obj.
 */
package cn.evmeza.ui.homework;

import android.os.Handler;
import android.os.Message;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.api.biz.ShowEduBiz;
import cn.evmeza.service.job.BackgroundJob;
import cn.evmeza.service.job.BackgroundJobTask;
import cn.evmeza.service.job.BackgroundJobTaskManager;
import cn.evmeza.service.job.WeiboBackgroundJobTask;

import java.util.List;

/**
 * 微展播串行任务：发布话题（BaskEduApi/PublishTopic，结果 ShowEdu）或回复
 * （BaskEduApi/PublishReply，结果 ShowEduReply）。附件 json 用界面上传时拼好的。
 */
public class ShowEduBackgroundJobTask<Result> extends BackgroundJobTask<Result> {

	public ShowEduBackgroundJobTask(Handler handler, List<BackgroundJob<Result>> jobQueue) {
		super(handler, jobQueue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Result doExecute(BackgroundJob<Result> job) throws BizFailure, ZYException {
		ShowEduBackgroundJob<Result> sJob = (ShowEduBackgroundJob<Result>) job;
		ShowEduJobParam param = (ShowEduJobParam) sJob.getParam();
		// A null content becomes an empty string, so neither request is sent null text.
		String content = param.getContent() == null ? "" : param.getContent();
		BaseModel result;
		switch (sJob.getJobTarget()) {
		case ShowEduBackgroundJob.JOB_TARGET_PUBLISH_SHOWEDU:
			result = ShowEduBiz.publishShowEdu(param.getCategory(), param.getTopic(), content,
					genPicJson(param), genAudioJson(param));
			break;
		case ShowEduBackgroundJob.JOB_TARGET_REPLY:
			result = ShowEduBiz.PublishReply(content, genPicJson(param), genAudioJson(param),
					param.getOperatedShowEdu().getShowEduId());
			break;
		// An unknown target returns null without calling the server and without throwing.
		default:
			return null;
		}
		// 返回值解析不了时按失败处理，成功回调要用到结果
		if (result == null) {
			throw new BizFailure("showedu reply cannot be read");
		}
		return (Result) result;
	}

	@Override
	public void onResult(BackgroundJob<Result> job, Handler handler) {
		// Message.obtain takes a pooled message. The job travels in obj so the receiver can read
		// its jobTarget and cacheId.
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_SHOWEDU_JOB_OK;
		msg.obj = job;
		handler.sendMessage(msg);
	}

	@Override
	public void onFailure(BackgroundJob<Result> job, Handler handler) {
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_SHOWEDU_JOB_NG;
		msg.obj = job;
		handler.sendMessage(msg);
	}

	/**
	 * Passes the three picture fields of the param to the shared Weibo helper. Any BizFailure or
	 * ZYException it throws propagates out of doExecute and fails the job.
	 */
	private static String genPicJson(ShowEduJobParam param) throws BizFailure, ZYException {
		return WeiboBackgroundJobTask.genPicJson(param.getAddedPicListjson(), param.getPicJson(),
				param.getAddedPicList());
	}

	/**
	 * Same as the picture JSON, using the three audio fields.
	 */
	private static String genAudioJson(ShowEduJobParam param) throws BizFailure, ZYException {
		return WeiboBackgroundJobTask.genAudioJson(param.getAddedAudioListjosn(), param.getAudioJson(),
				param.getAddedAudioList());
	}
}

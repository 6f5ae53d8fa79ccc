/*
 * Runs queued growth-record jobs. doExecute reads the CareJobParam of a CareBackgroundJob, builds
 * the picture, audio and video JSON and publishes the record through CareBiz. onResult and
 * onFailure then post the job itself as the message object, with WHAT_CARE_JOB_OK or
 * WHAT_CARE_JOB_NG, to the handler.
 */
package cn.evmeza.ui.growup;

import android.os.Handler;
import android.os.Message;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.model.CareInfo;
import cn.evmeza.model.CareStudentInfo;
import cn.evmeza.service.job.BackgroundJob;
import cn.evmeza.service.job.BackgroundJobTask;
import cn.evmeza.service.job.BackgroundJobTaskManager;
import cn.evmeza.service.job.WeiboBackgroundJobTask;

import java.util.List;

/**
 * 成长记录串行任务：附件 json 用界面上传时拼好的（没有时补传图片和录音），
 * 再调用 CareBiz.publishCare（CareApi/PublishCare），结果是 CareInfo。
 */
public class CareBackgroundJobTask<Result> extends BackgroundJobTask<Result> {

	public CareBackgroundJobTask(Handler handler, List<BackgroundJob<Result>> jobQueue) {
		super(handler, jobQueue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Result doExecute(BackgroundJob<Result> job) throws BizFailure, ZYException {
		CareBackgroundJob<Result> cJob = (CareBackgroundJob<Result>) job;
		CareJobParam param = (CareJobParam) cJob.getParam();
		switch (cJob.getJobTarget()) {
		case CareBackgroundJob.JOB_TARGET_PUBLISH_CARE: {
			// The JSON prebuilt at upload time is passed first and the file list last, and
			// genPicJson chooses between them. Audio is handled the same way.
			String picJson = WeiboBackgroundJobTask.genPicJson(param.getAddedPicListjson(), null,
					param.getAddedPicList());
			String audioJson = WeiboBackgroundJobTask.genAudioJson(param.getAddedAudioListjosn(), null,
					param.getAddedAudioList());
			// Video has no file fallback: an empty JSON value is sent as "[]".
			String videoJson = WeiboBackgroundJobTask.isEmptyJson(param.getAddedAudioMp4Listjson()) ? "[]" : param.getAddedAudioMp4Listjson();
			// 接收者是当前用户的默认学生
			CareStudentInfo student = App.getCurrentUser().getDefaultStudent();
			// Without a default student, the receiver is sent as 0.
			int receiver = student == null ? 0 : student.getStudentId();
			String content = param.getContent() == null ? "" : param.getContent();
			CareInfo careInfo = CareBiz.publishCare(content, receiver, picJson, audioJson, videoJson,
					param.getCareCategory());
			// 返回值解析不了时按失败处理，成功回调要用到结果
			if (careInfo == null) {
				throw new BizFailure("care publish reply cannot be read");
			}
			return (Result) careInfo;
		}
		default:
			// Any other jobTarget returns null without contacting the server.
			return null;
		}
	}

	@Override
	public void onResult(BackgroundJob<Result> job, Handler handler) {
		// Message.obtain takes a pooled message, and the job travels in obj so the handler gets
		// the whole job back.
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_CARE_JOB_OK;
		msg.obj = job;
		handler.sendMessage(msg);
	}

	@Override
	public void onFailure(BackgroundJob<Result> job, Handler handler) {
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_CARE_JOB_NG;
		msg.obj = job;
		handler.sendMessage(msg);
	}
}

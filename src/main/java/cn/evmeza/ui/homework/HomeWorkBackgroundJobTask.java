/*
 * Runs a queued homework job off the UI thread. It first uploads each attached picture, then each
 * audio file, turning each group of upload results into a JSON array string, and then publishes
 * either a new homework or an answer with both arrays. The outcome is posted to the handler as
 * message 8 for success or 9 for failure, carrying the job.
 */
package cn.evmeza.ui.homework;

import android.os.Handler;
import android.os.Message;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.AddedAttachment;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.api.biz.HomeWorkBiz;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.service.job.BackgroundJob;
import cn.evmeza.service.job.BackgroundJobTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeWorkBackgroundJobTask<Result> extends BackgroundJobTask<Result> {

	public HomeWorkBackgroundJobTask(Handler handler,
			List<BackgroundJob<Result>> jobQueue) {
		super(handler, jobQueue);
	}

	@Override
	public Result doExecute(BackgroundJob<Result> job) throws BizFailure,
			ZYException {
		HomeWorkBackgroundJob<Result> wJob = (HomeWorkBackgroundJob<Result>) job;
		// The job's parameter must be a HomeWorkJobParam, or the cast throws.
		HomeWorkJobParam param = (HomeWorkJobParam) wJob.getParam();
		// 上传图片
		String picJson = "[]";
		List<ImageInFolder> addedImages = param.getAddedPicList();
		List<AddedAttachment> addedAttachments = null;
		// Uploads run one by one. An exception from any upload leaves this method before anything
		// is published.
		if (addedImages != null) {
			int size = addedImages.size();
			if (size > 0) {
				addedAttachments = new ArrayList<AddedAttachment>();
				for (ImageInFolder imageInFolder : addedImages) {
					addedAttachments.add(WeiboBiz.uploadPic(new File(
							imageInFolder.getPath())));
				}
				picJson = genPicJosnStr(addedAttachments);

			}
		}
		// 上传音频
		String audioJson = "[]";
		List<File> addedAudios = param.getAddedAudioList();
		if (addedAudios != null) {
			int size = addedAudios.size();
			if (size > 0) {
				// A new list is used here, so the picture attachments are not repeated in the
				// audio JSON.
				addedAttachments = new ArrayList<AddedAttachment>();
				for (File audio : addedAudios) {
					addedAttachments.add(WeiboBiz.uploadVoice(audio));
				}
				audioJson = genPicJosnStr(addedAttachments);
			}
		}
		Result result = null;
		// For an unrecognised target, no publish call is made and null is returned.
		switch (wJob.getJobTarget()) {
		case HomeWorkBackgroundJob.JOB_TARGET_PUBLISH_HOMEWORK:
			result = (Result) HomeWorkBiz.publishHomeWork(param.getContent(), picJson, audioJson);
			break;
		case HomeWorkBackgroundJob.JOB_TARGET_ANSWER:
			// An answer needs the operated homework, whose id links the answer to it.
			result = (Result) HomeWorkBiz.PublishAnswer(param.getContent(), picJson, audioJson, param.getOperatedHomeWork().getHomeWorkId());
		}
		return result;
	}

	@Override
	public void onResult(BackgroundJob<Result> job, Handler handler) {
		// The job itself is the message object, so the handler can read its target and cache id.
		Message msg = Message.obtain();
		msg.obj = job;
		msg.what = 8;
		handler.sendMessage(msg);
	}

	@Override
	public void onFailure(BackgroundJob<Result> job, Handler handler) {
		Message msg = Message.obtain();
		msg.what = 9;
		msg.obj = job;
		handler.sendMessage(msg);
	}

	/**
	 * Joins each attachment's JSON with commas and drops the last comma, so items a and b give
	 * "[a,b," and then "[a,b]". A null or empty list gives "[]".
	 */
	private String genPicJosnStr(List<AddedAttachment> addedAttachments) {
		if (addedAttachments == null || addedAttachments.size() == 0)
			return "[]";
		String picStr = "[";
		for (AddedAttachment item : addedAttachments) {
			picStr += item.getJsonString() + ",";
		}
		return picStr.subSequence(0, picStr.length() - 1) + "]";
	}
}

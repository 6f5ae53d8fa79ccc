package cn.evmeza.ui.homework;

import android.os.Handler;
import android.os.Message;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.AddedAttachment;
import cn.allrun.model.BaseModel;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.api.biz.ShowEduBiz;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.service.job.BackgroundJob;
import cn.evmeza.service.job.BackgroundJobTask;
import cn.evmeza.service.job.BackgroundJobTaskManager;

import java.io.File;
import java.util.ArrayList;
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

	private static String genPicJson(ShowEduJobParam param) throws BizFailure, ZYException {
		if (!isEmptyJson(param.getAddedPicListjson())) {
			return param.getAddedPicListjson();
		}
		if (!isEmptyJson(param.getPicJson())) {
			return param.getPicJson();
		}
		List<ImageInFolder> images = param.getAddedPicList();
		if (images == null || images.size() == 0) {
			return "[]";
		}
		List<AddedAttachment> attachments = new ArrayList<AddedAttachment>();
		for (ImageInFolder image : images) {
			String path = image.getCompresspath() != null ? image.getCompresspath() : image.getPath();
			attachments.add(WeiboBiz.uploadPic(new File(path)));
		}
		return genJsonStr(attachments);
	}

	private static String genAudioJson(ShowEduJobParam param) throws BizFailure, ZYException {
		if (!isEmptyJson(param.getAddedAudioListjosn())) {
			return param.getAddedAudioListjosn();
		}
		if (!isEmptyJson(param.getAudioJson())) {
			return param.getAudioJson();
		}
		List<File> audios = param.getAddedAudioList();
		if (audios == null || audios.size() == 0) {
			return "[]";
		}
		List<AddedAttachment> attachments = new ArrayList<AddedAttachment>();
		for (File audio : audios) {
			attachments.add(WeiboBiz.uploadVoice(audio));
		}
		return genJsonStr(attachments);
	}

	private static boolean isEmptyJson(String json) {
		return json == null || json.trim().length() == 0 || json.trim().equals("[]");
	}

	/** 两个附件 {a}、{b} 拼成 [{a},{b}] */
	private static String genJsonStr(List<AddedAttachment> attachments) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < attachments.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(attachments.get(i).getJsonString());
		}
		return sb.append(']').toString();
	}
}

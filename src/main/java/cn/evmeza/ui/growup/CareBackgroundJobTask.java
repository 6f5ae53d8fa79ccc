package cn.evmeza.ui.growup;

import android.os.Handler;
import android.os.Message;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.AddedAttachment;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.App;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.model.CareInfo;
import cn.evmeza.model.CareStudentInfo;
import cn.evmeza.service.job.BackgroundJob;
import cn.evmeza.service.job.BackgroundJobTask;
import cn.evmeza.service.job.BackgroundJobTaskManager;

import java.io.File;
import java.util.ArrayList;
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
			String picJson = genPicJson(param);
			String audioJson = genAudioJson(param);
			String videoJson = isEmptyJson(param.getAddedAudioMp4Listjson()) ? "[]" : param.getAddedAudioMp4Listjson();
			// 接收者是当前用户的默认学生
			CareStudentInfo student = App.getCurrentUser().getDefaultStudent();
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
			return null;
		}
	}

	@Override
	public void onResult(BackgroundJob<Result> job, Handler handler) {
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

	private static String genPicJson(CareJobParam param) throws BizFailure, ZYException {
		if (!isEmptyJson(param.getAddedPicListjson())) {
			return param.getAddedPicListjson();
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

	private static String genAudioJson(CareJobParam param) throws BizFailure, ZYException {
		if (!isEmptyJson(param.getAddedAudioListjosn())) {
			return param.getAddedAudioListjosn();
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

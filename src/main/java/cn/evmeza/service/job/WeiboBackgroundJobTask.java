/*
 * Runs one queued weibo job on the background queue. doExecute builds the attachment json first,
 * which may upload files, and then makes one server call chosen by jobTarget. It turns the reply
 * into a Weibo, a CTResult or a Comment. onResult and onFailure only post the job to the handler
 * with the OK or NG code, so the receiver reads everything from the job object. The static
 * genPicJson, genAudioJson and isEmptyJson helpers are public so other job tasks can reuse them.
 */
package cn.evmeza.service.job;

import android.os.Handler;
import android.os.Message;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.AddedAttachment;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.App;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.api.web.WeiboWeb;
import cn.evmeza.model.CTResult;
import cn.evmeza.model.CareStudentInfo;
import cn.evmeza.model.Comment;
import cn.evmeza.model.User;
import cn.evmeza.model.Weibo;

import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 微博串行任务：先准备附件 json，再按 jobTarget 调用发布、转发或评论接口。
 * 发布类结果是 Weibo，转发结果是 CTResult，评论结果是 Comment（可能为 null）。
 */
public class WeiboBackgroundJobTask<Result> extends BackgroundJobTask<Result> {

	public WeiboBackgroundJobTask(Handler handler, List<BackgroundJob<Result>> jobQueue) {
		super(handler, jobQueue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Result doExecute(BackgroundJob<Result> job) throws BizFailure, ZYException {
		WeiboBackgroundJob<Result> wJob = (WeiboBackgroundJob<Result>) job;
		WeiboJobParam param = (WeiboJobParam) wJob.getParam();
		User user = App.getCurrentUser();
		// The publish calls take org ids as a string, so the numeric default org is converted once
		// here.
		String defaultOrgId = String.valueOf(user.getDefaultOrgId());
		String content = param.getContent() == null ? "" : param.getContent();
		// A null file list becomes the literal "[]", so the server calls always receive a JSON
		// array string.
		String fileJson = param.getFileJson() == null ? "[]" : param.getFileJson();

		switch (wJob.getJobTarget()) {
		case WeiboBackgroundJob.JOB_TARGET_PUBLISH:
		case WeiboBackgroundJob.JOB_TARGET_PUBLISH_SYNC: {
			// A PUBLISH_SYNC job with orgIds set uses those ids. A plain PUBLISH job always posts
			// to the default org, even when orgIds is set.
			String orgIds = wJob.getJobTarget() == WeiboBackgroundJob.JOB_TARGET_PUBLISH_SYNC
					&& param.getOrgIds() != null ? param.getOrgIds() : defaultOrgId;
			// Picture and audio uploads happen before the publish call. If any upload throws,
			// nothing is published.
			String picJson = genPicJson(param);
			String audioJson = genAudioJson(param);
			return (Result) toWeibo(WeiboWeb.publishWeibo(orgIds, content, picJson, audioJson,
					fileJson, 0, param.getCateId()));
		}
		case WeiboBackgroundJob.JOB_TARGET_PUBLISH_WITH_SINA:
		case WeiboBackgroundJob.JOB_TARGET_PUBLISH_SYNC_WITH_SINA: {
			String orgIds = wJob.getJobTarget() == WeiboBackgroundJob.JOB_TARGET_PUBLISH_SYNC_WITH_SINA
					&& param.getOrgIds() != null ? param.getOrgIds() : defaultOrgId;
			String picJson = genPicJson(param);
			String audioJson = genAudioJson(param);
			return (Result) toWeibo(WeiboWeb.publishWeiboWithSina(orgIds, content, picJson, audioJson,
					fileJson, 0, param.getSinaJson()));
		}
		// Group posts call a publishWeibo overload without an audio argument. The group id is
		// passed as a string, so a missing id would be sent as "0".
		case WeiboBackgroundJob.JOB_TARGET_PUBLISH_GROUP: {
			String picJson = genPicJson(param);
			return (Result) toWeibo(WeiboWeb.publishWeibo(defaultOrgId, content, picJson, fileJson,
					0, String.valueOf(param.getGroupId())));
		}
		case WeiboBackgroundJob.JOB_TARGET_PUBLISH_GROUP_WITH_SINA: {
			String picJson = genPicJson(param);
			return (Result) toWeibo(WeiboWeb.publishGroupWeiboWithSina(defaultOrgId, content, picJson,
					fileJson, 0, String.valueOf(param.getGroupId()), param.getSinaJson()));
		}
		case WeiboBackgroundJob.JOB_TARGET_TRANSPOND: {
			Weibo transWeibo = param.getTransWeiboParam();
			// Forwarding goes through the org of the weibo being acted on when its company id is
			// positive, and otherwise through the user's default org.
			JsonElement je = WeiboWeb.forward(orgIdOf(param.getOperatedWeibo(), user), transWeibo,
					param.isCommentWhenTrans());
			return (Result) toCTResult(je, param);
		}
		case WeiboBackgroundJob.JOB_TARGET_COMMENT: {
			Comment comment = param.getCommentParam();
			String picJson = genPicJson(param);
			String audioJson = genAudioJson(param);
			CareStudentInfo student = user.getDefaultStudent();
			// A user with no default student sends student id 0.
			int studentId = student == null ? 0 : student.getStudentId();
			JsonElement je = WeiboWeb.comment(orgIdOf(param.getOperatedWeibo(), user), comment,
					studentId, picJson, audioJson);
			// 评论成功的回调不读取结果，解析不了时返回 null
			if (je != null && je.isJsonObject()) {
				try {
					return (Result) new Comment(new JSONObject(je.toString()));
				} catch (JSONException e) {
					return null;
				}
			}
			return null;
		}
		default:
			return null;
		}
	}

	@Override
	public void onResult(BackgroundJob<Result> job, Handler handler) {
		// The message carries only the job. The result or error must already be stored on it.
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_WEIBO_JOB_OK;
		msg.obj = job;
		handler.sendMessage(msg);
	}

	@Override
	public void onFailure(BackgroundJob<Result> job, Handler handler) {
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_WEIBO_JOB_NG;
		msg.obj = job;
		handler.sendMessage(msg);
	}

	/** 微博所在机构；没有时用当前用户的默认机构 */
	private static int orgIdOf(Weibo weibo, User user) {
		if (weibo != null && weibo.getCompanyId() > 0) {
			return weibo.getCompanyId();
		}
		return user.getDefaultOrgId();
	}

	/**
	 * A malformed reply and a null reply, which surfaces here as NullPointerException, both become
	 * BizFailure, so callers only have to handle that one type.
	 */
	private static Weibo toWeibo(String json) throws BizFailure {
		try {
			return new Weibo(new JSONObject(json));
		} catch (JSONException e) {
			throw new BizFailure("weibo publish reply is not a weibo: " + json);
		} catch (NullPointerException e) {
			throw new BizFailure("weibo publish reply is empty");
		}
	}

	/**
	 * 转发的返回值：{"weibo":{...},"comment":{...}}，或者直接是新的转发微博。
	 * 界面上有占位的部分（转发微博、评论）在结果中必须存在。
	 */
	private static CTResult toCTResult(JsonElement je, WeiboJobParam param) throws BizFailure {
		// Example: {"weibo":{...},"comment":{...}} goes through CTResult(jo). A bare weibo object
		// such as {"id":5,...} is wrapped as CTResult(new Weibo(jo), null).
		if (je == null || !je.isJsonObject()) {
			throw new BizFailure("transpond reply is not an object");
		}
		CTResult result;
		try {
			JSONObject jo = new JSONObject(je.toString());
			if (jo.has("weibo") || jo.has("comment")) {
				result = new CTResult(jo);
			} else {
				result = new CTResult(new Weibo(jo), null);
			}
		} catch (JSONException e) {
			throw new BizFailure("transpond reply cannot be read: " + je);
		}
		// A placeholder forwarded weibo or comment in the UI must be replaced by a real one. A
		// reply missing that part is reported as a failure rather than returned half-filled.
		if (param.getCacheTransWeibo() != null && result.getWeibo() == null) {
			throw new BizFailure("transpond reply has no weibo");
		}
		if (param.getCacheComment() != null && result.getComment() == null) {
			throw new BizFailure("transpond reply has no comment");
		}
		return result;
	}

	private static String genPicJson(WeiboJobParam param) throws BizFailure, ZYException {
		return genPicJson(param.getAddedPicListjson(), param.getPicJson(), param.getAddedPicList());
	}

	private static String genAudioJson(WeiboJobParam param) throws BizFailure, ZYException {
		return genAudioJson(param.getAddedAudioListjosn(), param.getAudioJson(), param.getAddedAudioList());
	}

	/**
	 * 界面已经通过七牛上传并给出 json 时直接用它（先 addedJson，再 picJson，可为 null）；
	 * 否则逐个上传图片再拼成 json。微展播、成长记录的任务也用。
	 */
	public static String genPicJson(String addedJson, String picJson, List<ImageInFolder> images)
			throws BizFailure, ZYException {
		// The order is addedJson, then picJson, then uploading. Uploaded json that is already
		// present means no file is uploaded again.
		if (!isEmptyJson(addedJson)) {
			return addedJson;
		}
		if (!isEmptyJson(picJson)) {
			return picJson;
		}
		if (images == null || images.size() == 0) {
			return "[]";
		}
		List<AddedAttachment> attachments = new ArrayList<AddedAttachment>();
		for (ImageInFolder image : images) {
			// The compressed copy is preferred when one exists. Images are uploaded one at a time,
			// and the first failure throws, dropping any uploads already done.
			String path = image.getCompresspath() != null ? image.getCompresspath() : image.getPath();
			attachments.add(WeiboBiz.uploadPic(new File(path)));
		}
		return genJsonStr(attachments);
	}

	/** 同 genPicJson，处理录音 */
	public static String genAudioJson(String addedJson, String audioJson, List<File> audios)
			throws BizFailure, ZYException {
		if (!isEmptyJson(addedJson)) {
			return addedJson;
		}
		if (!isEmptyJson(audioJson)) {
			return audioJson;
		}
		if (audios == null || audios.size() == 0) {
			return "[]";
		}
		List<AddedAttachment> attachments = new ArrayList<AddedAttachment>();
		for (File audio : audios) {
			attachments.add(WeiboBiz.uploadVoice(audio));
		}
		return genJsonStr(attachments);
	}

	/** null、空白或 [] */
	public static boolean isEmptyJson(String json) {
		// Whitespace is trimmed before the check, so " [] " counts as empty but "[ ]" does not.
		return json == null || json.trim().length() == 0 || json.trim().equals("[]");
	}

	/** 两个附件 {a}、{b} 拼成 [{a},{b}]，空列表为 [] */
	private static String genJsonStr(List<AddedAttachment> attachments) {
		if (attachments == null || attachments.size() == 0) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < attachments.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Each attachment's JSON text is appended as is, with no escaping or validation.
			sb.append(attachments.get(i).getJsonString());
		}
		return sb.append(']').toString();
	}
}

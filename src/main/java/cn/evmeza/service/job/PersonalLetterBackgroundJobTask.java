package cn.evmeza.service.job;

import android.os.Handler;
import android.os.Message;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.biz.ApiBiz;
import cn.evmeza.api.web.PersonalLetterWeb;
import cn.evmeza.local.data.PLMsgGroupSqlHelper;
import cn.evmeza.local.data.PLMsgSqlHelper;
import cn.evmeza.model.PLMessage;
import cn.evmeza.model.PersonalLetter;
import cn.evmeza.model.PersonalLetterStruct;

import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * 私信发送任务。新建（JOB_TARGET_CREATE）调用 MessageApi/createForLocalStorage，结果是
 * PersonalLetterStruct（私信和新的私信组）；回复（JOB_TARGET_REPLY）调用
 * MessageApi/replyForLocalStorage，结果是 PersonalLetter。
 */
public class PersonalLetterBackgroundJobTask<Result> extends BackgroundJobTask<Result> {

	public PersonalLetterBackgroundJobTask(Handler handler, List<BackgroundJob<Result>> jobQueue) {
		super(handler, jobQueue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Result doExecute(BackgroundJob<Result> job) throws BizFailure, ZYException {
		PersonalLetterBackgroundJob<Result> plJob = (PersonalLetterBackgroundJob<Result>) job;
		PersonalLetterJobParam param = (PersonalLetterJobParam) plJob.getParam();
		PersonalLetter pl = param.getPl();
		PLMessage plGroup = param.getPlGroup();
		String content = pl.getContent() == null ? "" : pl.getContent();

		switch (plJob.getJobTarget()) {
		case PersonalLetterBackgroundJob.JOB_TARGET_CREATE: {
			JsonElement je = PersonalLetterWeb.createForLocal(plGroup.getMemberIds(), plGroup.getOrgId(),
					content, attachment(pl.getPic(), false), attachment(pl.getVoice(), true));
			JSONObject jo = toJSONObject(je);
			try {
				// 返回 {"message":{私信},"list":{私信组}}，或者直接是私信
				JSONObject letterJo = jo.optJSONObject("message") != null ? jo.getJSONObject("message") : jo;
				PersonalLetter sent = new PersonalLetter(letterJo, false);
				sent.setCacheId(pl.getCacheId());
				PLMessage group;
				if (jo.optJSONObject("list") != null) {
					group = new PLMessage(jo.getJSONObject("list"));
					group.setCacheId(plGroup.getCacheId());
				} else {
					// 没有返回组时，用提交的组并换上后台分配的组 id
					group = plGroup;
					group.setGroupId(sent.getListId());
				}
				PLMsgGroupSqlHelper.getInstance(App.getAppContext()).insertOrUpdatePlMsgGroup(group);
				PLMsgSqlHelper.getInstance(App.getAppContext()).insertOrUpdatePersonlLetter(sent);
				return (Result) new PersonalLetterStruct(sent, group);
			} catch (JSONException e) {
				throw new BizFailure("pl create reply cannot be read: " + jo);
			}
		}
		case PersonalLetterBackgroundJob.JOB_TARGET_REPLY: {
			JsonElement je = PersonalLetterWeb.replyForLocal(plGroup.getGroupId(), content, attachment(pl.getPic(), false),
					attachment(pl.getVoice(), true));
			JSONObject jo = toJSONObject(je);
			try {
				PersonalLetter sent = new PersonalLetter(jo, false);
				sent.setCacheId(pl.getCacheId());
				PLMsgSqlHelper.getInstance(App.getAppContext()).insertOrUpdatePersonlLetter(sent);
				return (Result) sent;
			} catch (JSONException e) {
				throw new BizFailure("pl reply cannot be read: " + jo);
			}
		}
		default:
			return null;
		}
	}

	/** 附件：本地文件先上传（图片 MessageApi/upload，语音 Api/uploadVoice），得到的 JSON 放进数组；没有附件为 "[]" */
	private static String attachment(String path, boolean voice) throws BizFailure, ZYException {
		if (path == null || path.length() == 0) {
			return "[]";
		}
		File file = new File(path);
		if (!file.exists()) {
			return "[" + path + "]";
		}
		return "[" + (voice ? ApiBiz.uploadAudioVoice(file) : PersonalLetterWeb.uploadPic(file).toString()) + "]";
	}

	private static JSONObject toJSONObject(JsonElement je) throws BizFailure {
		if (je == null || !je.isJsonObject()) {
			throw new BizFailure("pl reply is not an object: " + je);
		}
		try {
			return new JSONObject(je.toString());
		} catch (JSONException e) {
			throw new BizFailure("pl reply is not an object: " + je);
		}
	}

	@Override
	public void onResult(BackgroundJob<Result> job, Handler handler) {
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_PERSONAL_LETTER_JOB_OK;
		msg.obj = job;
		handler.sendMessage(msg);
	}

	@Override
	public void onFailure(BackgroundJob<Result> job, Handler handler) {
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_PERSONAL_LETTER_JOB_NG;
		msg.obj = job;
		handler.sendMessage(msg);
	}
}

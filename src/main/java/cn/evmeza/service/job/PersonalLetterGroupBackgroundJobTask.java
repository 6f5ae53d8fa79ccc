package cn.evmeza.service.job;

import android.os.Handler;
import android.os.Message;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.web.PersonalLetterWeb;
import cn.evmeza.local.data.PLMsgGroupSqlHelper;
import cn.evmeza.local.data.PLMsgSqlHelper;
import cn.evmeza.model.PLMessage;
import cn.evmeza.model.PersonalLetter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 私信组任务：为推送来的私信取得它所在的私信组（PLMessage）。
 * 新组或组有变化时从后台获取（MessageApi/get_lists），否则先读本地缓存，本地没有再从后台获取。
 */
public class PersonalLetterGroupBackgroundJobTask<Result> extends BackgroundJobTask<Result> {

	public PersonalLetterGroupBackgroundJobTask(Handler handler, List<BackgroundJob<Result>> jobQueue) {
		super(handler, jobQueue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Result doExecute(BackgroundJob<Result> job) throws BizFailure, ZYException {
		PersonalLetterGroupJobParam param = (PersonalLetterGroupJobParam) job.getParam();
		PersonalLetter pl = param.getPl();
		int listId = pl.getListId();
		PLMessage group = null;
		if (!param.isNeedFetchPlMsgGroup() && !param.isNeedUpdatePlMsgGroup()) {
			group = PLMsgGroupSqlHelper.getInstance(App.getAppContext()).getPlMsgByGroupId(listId);
			if (group != null) {
				group.setUnreadCount(group.getUnreadCount() + 1);
				group.setLastMessage(pl.getContent(), pl.getMtime());
			}
		}
		if (group == null) {
			group = fetchPlMsgGroup(listId);
		}
		// 私信和它的组存到本地，消息页据此显示
		PLMsgGroupSqlHelper.getInstance(App.getAppContext()).insertOrUpdatePlMsgGroup(group);
		PLMsgSqlHelper.getInstance(App.getAppContext()).insertOrUpdatePersonlLetter(pl);
		return (Result) group;
	}

	/** get_lists 的返回值可能是组的数组，也可能直接是一个组 */
	private static PLMessage fetchPlMsgGroup(int listId) throws BizFailure, ZYException {
		JsonElement je = PersonalLetterWeb.getPlMessageById(listId);
		if (je != null && je.isJsonArray()) {
			JsonArray ja = je.getAsJsonArray();
			for (int i = 0; i < ja.size(); i++) {
				PLMessage group = toPlMessage(ja.get(i));
				if (group != null && group.getGroupId() == listId) {
					return group;
				}
			}
		} else {
			PLMessage group = toPlMessage(je);
			if (group != null) {
				return group;
			}
		}
		throw new BizFailure("pl group " + listId + " not found");
	}

	private static PLMessage toPlMessage(JsonElement je) {
		if (je == null || !je.isJsonObject()) {
			return null;
		}
		try {
			return new PLMessage(new JSONObject(je.toString()));
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public void onResult(BackgroundJob<Result> job, Handler handler) {
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_PERSONAL_LETTER_GROUP_JOB_OK;
		msg.obj = job;
		handler.sendMessage(msg);
	}

	@Override
	public void onFailure(BackgroundJob<Result> job, Handler handler) {
		Message msg = Message.obtain();
		msg.what = BackgroundJobTaskManager.WHAT_PERSONAL_LETTER_GROUP_JOB_NG;
		msg.obj = job;
		handler.sendMessage(msg);
	}
}

/*
 * Binds Serving records to serving_item rows and holds static actions that ServingDetailAct also
 * uses. Tapping a row calls openServing, which routes by isSubscribed. The row button calls
 * changeSubscription, which sends the follow or unfollow request and then broadcasts a modified
 * copy of the Serving so listening screens can update. Since a Serving is only ever replaced by a
 * Gson copy, withFollow and getDescription work on its JSON form. setFromMain and setWaitingView
 * should be set before rows are shown or tapped.
 */
package cn.evmeza.ui.find;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.ServingBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Serving;
import cn.evmeza.ui.privateletter.ServingMessageAct;
import cn.evmeza.util.ui.image.ImageHolder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * 服务号列表（serving_item）。点击：已关注进入消息（ServingMessageAct，extra serving），
 * 未关注进入详情（ServingDetailAct，SERVING_ITEM）。
 * fromMain 为 true 时是“我的服务号”，不显示关注按钮；否则按钮可关注/取消关注。
 */
public class ServingAdapter extends ZYAdapter {

	/**
	 * These actions are broadcast after a successful follow or unfollow; ServingDetailAct listens
	 * for both.
	 */
	public static final String ACTION_SUBSCRIBE = "evmeza.action.subscribe.one.serving";
	public static final String ACTION_UNSUBSCRIBE = "evmeza.action.unsubscribe.one.serving";

	private Activity act;
	private boolean fromMain;
	private WaitingView waitingView;

	public ServingAdapter(List<BaseModel> baseModels, Activity act) {
		super(baseModels, act);
		this.act = act;
	}

	public void setFromMain(boolean fromMain) {
		this.fromMain = fromMain;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.serving_item, null);
			holder = new ViewHolder();
			holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_serving_item_logo);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvContent = (TextView) convertView.findViewById(R.id.textViewContent);
			holder.btnState = (Button) convertView.findViewById(R.id.btn_serving_item_state);
			convertView.setTag(CONVERTVIEW_VIEWHOLDER_TAG, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(CONVERTVIEW_VIEWHOLDER_TAG);
		}

		final Serving serving = (Serving) baseModelList.get(position);
		// An empty logo passes null, so a recycled row shows the default logo instead of the
		// previous row's image.
		if (!StringUtil.isEmpty(serving.getLogo())) {
			ImageHolder.setAvatar(holder.ivLogo, serving.getLogo(), R.drawable.default_serving_logo);
		} else {
			ImageHolder.setAvatar(holder.ivLogo, null, R.drawable.default_serving_logo);
		}
		holder.tvName.setText(serving.getName());
		if (null != holder.tvContent) {
			// The description is read from the JSON form because Serving is used here without a
			// getter for it.
			holder.tvContent.setText(getDescription(serving));
		}
		if (null != holder.btnState) {
			// Both branches set visibility, because a recycled row may carry the other branch's
			// state.
			if (fromMain) {
				holder.btnState.setVisibility(View.GONE);
			} else {
				holder.btnState.setVisibility(View.VISIBLE);
				// The label shows the state at bind time and changes only when the row is bound
				// again with an updated Serving.
				holder.btnState.setText(serving.isSubscribed() ? R.string.followed : R.string.follow);
				holder.btnState.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeSubscription(act, waitingView, serving);
					}
				});
			}
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openServing(act, serving);
			}
		});
		return convertView;
	}

	/** 已关注进入消息，未关注进入详情 */
	static void openServing(Activity act, Serving serving) {
		// A followed serving goes to ServingMessageAct as the plain extra "serving"; otherwise the
		// Parcelable goes in a Bundle under SERVING_ITEM, the key ServingDetailAct reads.
		if (serving.isSubscribed()) {
			Intent intent = new Intent(act, ServingMessageAct.class);
			intent.putExtra("serving", serving);
			ActivityUtil.startActivity(act, intent);
		} else {
			Intent intent = new Intent(act, ServingDetailAct.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("SERVING_ITEM", serving);
			intent.putExtras(bundle);
			ActivityUtil.startActivity(act, intent);
		}
	}

	/**
	 * 关注或取消关注（ServiceApi/DoFollow、CancelFollow）。成功后广播 subscribe/unsubscribe.one.serving，
	 * extra serving 为改变状态后的服务号，各列表据此更新。
	 */
	static void changeSubscription(final Activity act, WaitingView waitingView, final Serving serving) {
		// The direction is fixed from the state at call time: a followed serving is unfollowed and
		// the reverse. The passed serving itself is never changed.
		final boolean subscribe = !serving.isSubscribed();
		new BizDataAsyncTask<Boolean>(waitingView) {
			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				int uid = App.getCurrentUser().getId();
				return subscribe ? ServingBiz.subscribe(serving.getId(), uid)
						: ServingBiz.unSubscribe(serving.getId(), uid);
			}

			@Override
			protected void onExecuteSucceeded(Boolean ok) {
				// A null or false result counts as failure: a toast is shown and no broadcast is
				// sent.
				if (null == ok || !ok) {
					App.Logger.t(act, R.string.opreation_failure);
					return;
				}
				Intent intent = new Intent(subscribe ? ACTION_SUBSCRIBE : ACTION_UNSUBSCRIBE);
				// Receivers get a copy with the follow state flipped, which they match against
				// their own Serving and swap in.
				intent.putExtra("serving", withFollow(serving, subscribe));
				act.sendBroadcast(intent);
			}
		}.execute();
	}

	/** Serving 没有 setter，经 Gson 复制一份并改关注状态 */
	static Serving withFollow(Serving serving, boolean follow) {
		// serializeNulls keeps null fields in the tree as JSON nulls, so the copy keeps every
		// field. is_follow is then overwritten with 1 for follow or 0 for unfollow, and the tree
		// is turned back into a new Serving, leaving the original as it was.
		Gson gson = new GsonBuilder().serializeNulls().create();
		JsonObject jo = gson.toJsonTree(serving).getAsJsonObject();
		jo.addProperty("is_follow", follow ? 1 : 0);
		return gson.fromJson(jo, Serving.class);
	}

	/** 服务号简介（description） */
	static String getDescription(Serving serving) {
		// The serving is serialized on each call and its "description" property read; an absent
		// property or JSON null gives "". Default Gson omits null fields, so a null description
		// arrives as absent.
		JsonElement e = new Gson().toJsonTree(serving).getAsJsonObject().get("description");
		return (null == e || e.isJsonNull()) ? "" : e.getAsString();
	}

	private static class ViewHolder {
		ImageView ivLogo;
		TextView tvName;
		TextView tvContent;
		Button btnState;
	}
}

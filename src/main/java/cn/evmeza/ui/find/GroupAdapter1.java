/*
 * Binds each Group to a group_item_1 row and wires two actions: tapping the row calls openGroup,
 * which routes by ctrlState, and the row's button calls apply to send a join request. Rows are
 * recycled through a ViewHolder stored under CONVERTVIEW_VIEWHOLDER_TAG, so button text, enabled
 * state and listeners are set again on every bind. apply and openGroup are static so
 * GroupDetailAct can reuse apply; setWaitingView should be called before rows are tapped so the
 * request has a waiting view.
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
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.GroupBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Group;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.List;

/**
 * 群组格子（group_item_1）。ctrlState 为 0 表示已加入：点击进入群消息（GroupMessageAct，GROUP_BUNDLE_KEY）；
 * 否则进入群详情（GroupDetailAct，GROUP_BUNDLE_ITEM），格子上的按钮可申请加入。
 */
public class GroupAdapter1 extends ZYAdapter {

	private Activity act;
	private WaitingView waitingView;

	public GroupAdapter1(List<BaseModel> baseModels, Activity act) {
		super(baseModels, act);
		this.act = act;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.group_item_1, null);
			holder = new ViewHolder();
			holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_group_item_logo);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.btnState = (Button) convertView.findViewById(R.id.btn_group_item_state);
			convertView.setTag(CONVERTVIEW_VIEWHOLDER_TAG, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(CONVERTVIEW_VIEWHOLDER_TAG);
		}

		final Group group = (Group) baseModelList.get(position);
		ImageHolder.setAvatar(holder.ivLogo, group.getLogo(), R.drawable.default_group_logo);
		holder.tvName.setText(group.getName());
		// The null check lets a layout without btn_group_item_state bind without a button.
		if (null != holder.btnState) {
			// Both branches set text, enabled state and listener, because a recycled row may still
			// carry the other branch's settings. Clearing the listener stops a joined row from
			// applying for a group shown earlier in the same view.
			if (group.getCtrlState() == 0) {
				holder.btnState.setText(R.string.joined_group);
				holder.btnState.setEnabled(false);
				holder.btnState.setOnClickListener(null);
			} else {
				holder.btnState.setText(R.string.join_group);
				holder.btnState.setEnabled(true);
				holder.btnState.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						apply(act, waitingView, group);
					}
				});
			}
		}
		// The row listener is replaced on each bind so that it captures this position's group, not
		// the group of a recycled row.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGroup(act, group);
			}
		});
		return convertView;
	}

	/**
	 * ctrlState 0 opens GroupMessageAct with the group under GROUP_BUNDLE_KEY, and any other value
	 * opens GroupDetailAct under GROUP_BUNDLE_ITEM. Each key must match what that activity reads,
	 * since both call finish when their extra is null.
	 */
	static void openGroup(Activity act, Group group) {
		Bundle bundle = new Bundle();
		Intent intent;
		if (group.getCtrlState() == 0) {
			intent = new Intent(act, GroupMessageAct.class);
			bundle.putParcelable("GROUP_BUNDLE_KEY", group);
		} else {
			intent = new Intent(act, GroupDetailAct.class);
			bundle.putParcelable("GROUP_BUNDLE_ITEM", group);
		}
		intent.putExtras(bundle);
		ActivityUtil.startActivity(act, intent);
	}

	/**
	 * 申请加入（GroupApi/AddApply）。成功后提示并广播 apply.group（extra group）。
	 * 是否需要群主批准由服务器决定，这里不改群的状态。
	 */
	static void apply(final Activity act, WaitingView waitingView, final Group group) {
		// The broadcast carries the Group exactly as passed in, so receivers still see its old
		// ctrlState; nothing here marks it as joined.
		new BizDataAsyncTask<Void>(waitingView) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				GroupBiz.apply(group.getId(), "");
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				App.Logger.t(act, "申请已发送");
				Intent intent = new Intent("evmeza.action.apply.group");
				intent.putExtra("group", group);
				act.sendBroadcast(intent);
			}
		}.execute();
	}

	private static class ViewHolder {
		ImageView ivLogo;
		TextView tvName;
		Button btnState;
	}
}

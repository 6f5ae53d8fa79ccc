package cn.evmeza.ui.home.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.Weibo;
import cn.evmeza.ui.home.WeiboDetailAct;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.List;

/**
 * 转发列表：转发者的头像、名字、时间和转发语，点击打开那条转发微博
 */
public class TranspondWeiboAdapter extends WeiboActionContentAdapter {
	private static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;

	public TranspondWeiboAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.transpond_weibo_list_item, null);
			vh = new ViewHolder();
			vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			vh.tvContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		Weibo trans = (Weibo) baseModelList.get(position);
		if (vh.ivAvatar != null) {
			ImageHolder.setAvatar(vh.ivAvatar, trans.getUserface());
			vh.ivAvatar.setTag(trans);
			vh.ivAvatar.setOnClickListener(avatarListener);
		}
		if (vh.tvName != null) {
			vh.tvName.setText(trans.getUsername() == null ? "" : trans.getUsername());
		}
		if (vh.tvTime != null) {
			vh.tvTime.setText(trans.getWeiboId() < 0 ? context.getString(R.string.sending_weibo)
					: DatetimeUtil.convertDateTime(trans.getTimestamp()));
		}
		if (vh.tvContent != null) {
			WeiboContentUtil.setHomeWorkDetailContent(context, trans.getContent(), vh.tvContent, false);
		}
		convertView.setTag(trans);
		convertView.setOnClickListener(trans.getWeiboId() < 0 ? null : itemListener);
		return convertView;
	}

	View.OnClickListener avatarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Weibo trans = (Weibo) v.getTag();
			CommonOperation.showUserInfo(trans.getUid(), trans.getUsername(), context);
		}
	};

	View.OnClickListener itemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (WeiboContentUtil.MyClickableSpan.isWordClicked) {
				return;
			}
			Intent i = new Intent(context, WeiboDetailAct.class);
			i.putExtra("weibo", (Weibo) v.getTag());
			ActivityUtil.startActivity(context, i);
		}
	};

	static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvTime;
		TextView tvContent;
	}
}

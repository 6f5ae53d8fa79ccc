/*
 * Fills each row of the forward list from a Weibo model. It reuses the comment row's ViewHolder,
 * so avatar, name, time and content are bound the same way as in the comment list. getView keeps
 * the holder under a keyed tag and puts the Weibo itself in the plain tag. itemListener reads that
 * tag back to open WeiboDetailAct for the forward. Rows whose weibo id is negative are bound as
 * still sending and get no click listener.
 */
package cn.evmeza.ui.home.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.Weibo;
import cn.evmeza.ui.home.WeiboDetailAct;
import cn.evmeza.util.ui.WeiboContentUtil;

import java.util.List;

/**
 * 转发列表：转发者的头像、名字、时间和转发语，点击打开那条转发微博
 */
public class TranspondWeiboAdapter extends WeiboActionContentAdapter {
	/**
	 * View.setTag(int, Object) only accepts a resource id as its key, and a string resource id
	 * meets that rule. Using the keyed slot for the holder leaves the plain tag free for the row's
	 * model.
	 */
	private static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;

	public TranspondWeiboAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WeiboCommentAdapter.ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.transpond_weibo_list_item, null);
			vh = new WeiboCommentAdapter.ViewHolder(convertView);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (WeiboCommentAdapter.ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		Weibo trans = (Weibo) baseModelList.get(position);
		vh.bind(context, trans.getUserface(), trans.getUid(), trans.getUsername(), trans.getWeiboId() < 0,
				trans.getTimestamp(), trans.getContent());
		convertView.setTag(trans);
		// A negative id marks a forward that is still being sent; the same test feeds the sending
		// flag above. The listener is cleared explicitly because a recycled row may still carry
		// the listener of an earlier, clickable item.
		convertView.setOnClickListener(trans.getWeiboId() < 0 ? null : itemListener);
		return convertView;
	}

	View.OnClickListener itemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While the shared flag WeiboContentUtil.MyClickableSpan.isWordClicked is true, a row
			// click does nothing and no detail page opens.
			if (WeiboContentUtil.MyClickableSpan.isWordClicked) {
				return;
			}
			Intent i = new Intent(context, WeiboDetailAct.class);
			i.putExtra("weibo", (Weibo) v.getTag());
			ActivityUtil.startActivity(context, i);
		}
	};
}

/*
 * Binds ShowEdu items into list rows. getView reuses a ViewHolder kept under a tag on the recycled
 * row and fills the header, topic, content, attached pictures and reply count through
 * HomeNoticeAdapter's static helpers. It then stores the item on the row under a second tag, so
 * one shared click listener can read it back and open the detail screen with the item as an extra.
 * Items still being sent, marked by a negative id, get neither a row click nor a picture click.
 */
package cn.evmeza.ui.homework;

import android.app.Activity;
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
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.ui.home.HomeNoticeAdapter;

import java.util.List;

/**
 * 秀教育话题列表的 adapter：头像、名字、时间来源、主题、正文、图片、回复数。
 * 点行打开 ShowEduDetailAct（extra showedu，请求码 33）。
 */
public class ShowEduAdapter extends ZYAdapter {

	public ShowEduAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.show_edu_list_item, null);
			vh = new ViewHolder(convertView);
			// The holder and the ShowEdu use two different tag keys, so one row can carry both
			// without them overwriting each other.
			convertView.setTag(CONVERTVIEW_VIEWHOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERTVIEW_VIEWHOLDER_TAG);
		}

		ShowEdu showEdu = (ShowEdu) baseModelList.get(position);
		// 负数 id 表示正在发送，不能打开详情
		boolean sending = showEdu.getShowEduId() < 0;

		HomeNoticeAdapter.bindHead(context, vh.ivAvatar, vh.tvUsername, vh.tvTimeAndFrom, showEdu.getUserface(),
				showEdu.getUid(), showEdu.getUsername(), sending,
				DatetimeUtil.convertDateTime(showEdu.getTimestamp()) + "  " + showEdu.getFromString());
		// The null check lets the same holder work with layouts that have no topic view. A null or
		// whitespace-only topic uses GONE, so the empty view takes no space.
		if (vh.tvTopic != null) {
			String topic = showEdu.getTopic();
			if (topic == null || topic.trim().length() == 0) {
				vh.tvTopic.setVisibility(View.GONE);
			} else {
				vh.tvTopic.setVisibility(View.VISIBLE);
				vh.tvTopic.setText(topic);
			}
		}
		HomeNoticeAdapter.setText(vh.tvContent, showEdu.getContent());
		if (vh.llAttachPic != null) {
			// 这里的附图铺满格子，先显示默认图
			HomeNoticeAdapter.setAttachPics(context, vh.llAttachPic, showEdu.getAttachPics(),
					sending ? null : attachPicListener, ImageView.ScaleType.FIT_XY, R.drawable.default_attach_image);
		}
		// The count is prefixed with the ideographic space U+3000. For example, 5 replies display
		// as a wide blank followed by 5.
		HomeNoticeAdapter.setText(vh.tvReplyCount, "\u3000" + showEdu.getShowEduReplyCount());

		// The tag is rewritten on every bind. Without this, a recycled row would open the item it
		// showed before.
		convertView.setTag(CONVERTVIEW_CLICKLISTENER_TAG, showEdu);
		convertView.setOnClickListener(sending ? null : convertViewListener);
		return convertView;
	}

	View.OnClickListener convertViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowEdu showEdu = (ShowEdu) v.getTag(CONVERTVIEW_CLICKLISTENER_TAG);
			Intent i = new Intent(context, ShowEduDetailAct.class);
			i.putExtra("showedu", showEdu);
			// The request code 33 is used only when the context is an Activity, since only an
			// Activity can receive the result. Otherwise the detail screen is started plainly.
			if (context instanceof Activity) {
				ActivityUtil.startActivityForResult((Activity) context, i, 33);
			} else {
				ActivityUtil.startActivity(context, i);
			}
		}
	};

	/**
	 * 看大图，带切换动画
	 */
	View.OnClickListener attachPicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivityUtil.startActivity(context, HomeNoticeAdapter.attachPicIntent(v));
		}
	};

	private static class ViewHolder extends HomeNoticeAdapter.RowHolder {
		TextView tvTopic;
		TextView tvReplyCount;

		ViewHolder(View convertView) {
			super(convertView);
			tvTopic = (TextView) convertView.findViewById(R.id.tv_showedu_topic);
			tvReplyCount = (TextView) convertView.findViewById(R.id.tv_wb_action_comment);
		}
	}
}

/*
 * Adapter for the habit discovery list: each row shows a habit's name and how many users keep it,
 * and tapping a row opens GoodHabitFindDetailAct for that habit. getView stores the row's
 * ViewHolder and its GoodHabit under two different tag keys on the same recycled view. The shared
 * click listener reads the habit back from its tag, so both tags must be set before a click
 * arrives.
 */
package cn.evmeza.ui.goodhabit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.GoodHabit;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.util.ui.WeiboContentUtil;

import java.util.List;

public class GoodHabitFindAdapter extends ZYAdapter {
	public GoodHabitFindAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	public GoodHabitFindAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	public final static int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public final static int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;

	public final static int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public final static int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (null == convertView) {
			convertView = View.inflate(this.context, R.layout.good_habit_find_list_item, null);
			vh = new ViewHolder();
			vh.iamgeViewHabitPic = (ImageView) convertView.findViewById(R.id.iamgeViewHabitPic);
			vh.textViewHabitName = (TextView) convertView.findViewById(R.id.textViewHabitName);
			vh.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
			// The holder is created only when a row is inflated. Recycled views return it from the
			// tag instead of searching the layout again.
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		GoodHabit goodHabit = (GoodHabit) this.baseModelList.get(position);

		int goodHabitId = goodHabit.getId();

		vh.textViewHabitName.setText(goodHabit.getHabitName());

		// The insist count is wrapped in a blue font tag and rendered through Html.fromHtml inside
		// the surrounding sentence.
		String str = "<font color='#0099ff'>" + goodHabit.getInsist_count() + "</font>";
		vh.textViewContent.setText(Html.fromHtml("有" + str + "人在坚持"));

		// The habit is re-tagged on every bind, so a recycled view always opens the habit it
		// currently shows.
		convertView.setTag(CONVERT_VIEW_LISTENER_TAG, goodHabit);
		// Rows whose habit id is negative get no listener, so tapping them does nothing.
		if (goodHabitId < 0) {
			convertView.setOnClickListener(null);
		} else {
			convertView.setOnClickListener(convertViewListener);
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView iamgeViewHabitPic;
		TextView textViewHabitName;
		TextView textViewContent;
	}

	View.OnClickListener convertViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When a clickable text span has just handled the touch, the row click is ignored.
			if (WeiboContentUtil.MyClickableSpan.isWordClicked) {
				return;
			}
			GoodHabit goodHabit = (GoodHabit) v.getTag(CONVERT_VIEW_LISTENER_TAG);
			Intent i = new Intent(context, GoodHabitFindDetailAct.class);
			i.putExtra("goodHabit", goodHabit);
			// The context is cast to Activity, so this adapter must be built with an Activity
			// context. Request code 30 identifies the result.
			ActivityUtil.startActivityForResult((Activity) context, i, 30);
		}
	};
}

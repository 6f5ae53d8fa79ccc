/*
 * Adapter for a member chooser list that mixes category header rows with member rows. Every row
 * inflates the same layout, which holds both a header part and a member part. getView shows one
 * part and hides the other according to MemberItem.isCategory. Member rows show avatar, name, sex
 * icon, extra attribute and a check mark that follows isSelected.
 */
package cn.evmeza.ui.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evmeza.R;
import cn.evmeza.model.MemberItem;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.List;

/**
 * Backed by a list the caller owns; changes to it show after notifyDataSetChanged.
 */
public class MemberItemForChooseAdapter extends BaseAdapter {

	private List<MemberItem> memberItemList;
	private Context context;

	public MemberItemForChooseAdapter(List<MemberItem> memberItemList,
			Context context) {
		this.memberItemList = memberItemList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return memberItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return memberItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are recycled through the holder stored in the view tag, so each branch sets every
	 * visibility and background it uses. Otherwise a reused header row could show member views, or
	 * a member row could show a header.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberItemViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.choose_member_item,
					null);
			vh = new MemberItemViewHolder();
			vh.tvCategoryModule = (TextView) convertView
					.findViewById(R.id.tv_member_category);
			vh.llMemberModule = (LinearLayout) convertView
					.findViewById(R.id.ll_member_module);
			vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			vh.ivSex = (ImageView) convertView.findViewById(R.id.iv_sex);
			vh.ivSelectedMark = (ImageView) convertView
					.findViewById(R.id.iv_selected_mark);
			vh.tvExtraAttr = (TextView) convertView
					.findViewById(R.id.tv_extra_attr);

			convertView.setTag(vh);
		} else {
			vh = (MemberItemViewHolder) convertView.getTag();
		}

		MemberItem memberItem = memberItemList.get(position);

		if (memberItem.isCategory()) {
			vh.tvCategoryModule.setVisibility(View.VISIBLE);
			vh.llMemberModule.setVisibility(View.GONE);
			vh.tvCategoryModule.setText(memberItem.getCategoryName());

			// Resource 0 clears the background, removing the selector a recycled member row may
			// still have.
			convertView.setBackgroundResource(0);
		} else {
			vh.tvCategoryModule.setVisibility(View.GONE);
			vh.llMemberModule.setVisibility(View.VISIBLE);

			ImageHolder.setAvatar(vh.ivAvatar, memberItem.getEmployee().getUserface());
			vh.tvName.setText(memberItem.getEmployee().getName());
			int sex = memberItem.getEmployee().getSex();
			// Sex 0 shows the female icon and 1 the male icon; any other value shows a transparent
			// image, so no old icon remains.
			if (sex == 0) {
				vh.ivSex.setImageResource(R.drawable.female);
			} else if (sex == 1) {
				vh.ivSex.setImageResource(R.drawable.male);
			} else {
				vh.ivSex.setImageResource(R.drawable.transparent_image);
			}

			// Visibility is set in both cases because a recycled row may still show the mark from
			// another member.
			if (memberItem.isSelected()) {
				vh.ivSelectedMark.setVisibility(View.VISIBLE);
			} else {
				vh.ivSelectedMark.setVisibility(View.GONE);
			}

			vh.tvExtraAttr.setText(memberItem.getEmployee().getExtraAttr());

			// Only member rows get the pressed-state selector; header rows have theirs cleared
			// above.
			convertView
					.setBackgroundResource(R.drawable.topic_item_selector);

		}
		return convertView;
	}

	/**
	 * Views looked up once per inflated row; the header part and the member part live in the same
	 * layout.
	 */
	private class MemberItemViewHolder {
		TextView tvCategoryModule;
		LinearLayout llMemberModule;

		ImageView ivAvatar;
		TextView tvName;
		ImageView ivSex;
		ImageView ivSelectedMark;

		TextView tvExtraAttr;
	}
}

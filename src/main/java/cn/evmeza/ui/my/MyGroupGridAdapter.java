/*
 * A grid adapter that shows a list of groups as round logos with names, recycling each cell's
 * views through a Holder stored in the view tag. Tapping a cell opens the group message screen
 * when the group's ctrl state is 0 and the group detail screen otherwise, passing the group as a
 * parcelable under a different key for each screen.
 */
package cn.evmeza.ui.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.R;
import cn.evmeza.model.Group;
import cn.evmeza.ui.find.GroupDetailAct;
import cn.evmeza.ui.find.GroupMessageAct;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.widget.RoundImageView;

import java.util.List;

public class MyGroupGridAdapter extends BaseAdapter {
	
	/**
	 * Used as given and not copied, so changes made to the caller's list appear at the next
	 * getCount or getView.
	 */
	private List<Group> mGroupList;
	private Context mContext;
	
	public MyGroupGridAdapter(Context context ,List<Group> list){
		this.mContext = context;
		this.mGroupList = list;
	}

	@Override
	public int getCount() {
		return mGroupList.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null){
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.my_fragment_grid_item, null);
			holder.image = (RoundImageView)convertView.findViewById(R.id.my_fragment_grid_item_img);
			// The size is set once when the cell is inflated; recycled cells keep 48dp converted
			// to pixels for the current density.
			holder.image.setImageSize(DensityUtil.dip2px(mContext, 48));
			holder.mName = (TextView)convertView.findViewById(R.id.my_fragment_grid_item_name);
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
        Group group = mGroupList.get(position);
		// The logo is loaded only when non-empty; otherwise the default group logo is shown.
		if (!StringUtil.isEmpty(group.getLogo())) {
			ImageHolder.setAvatar(holder.image,
					group.getLogo(), R.drawable.default_group_logo);
		} else {
			ImageHolder.setAvatar(holder.image, null, R.drawable.default_group_logo);
		}
		String groupName = group.getName();
		holder.mName.setText(groupName);
		// A new listener is set on every bind so that a recycled cell opens the group now at this
		// position, not the group it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(group.getCtrlState()==0){//加入
					// mContext is cast to Activity, so the adapter must be built with an Activity
					// context or a tap throws ClassCastException.
					Intent intent = new Intent((Activity)mContext, GroupMessageAct.class);
					Bundle bundle = new Bundle();
					// The key differs between the two branches: GroupMessageAct reads
					// "GROUP_BUNDLE_KEY" and GroupDetailAct reads "GROUP_BUNDLE_ITEM".
					bundle.putParcelable("GROUP_BUNDLE_KEY", group);
					intent.putExtras(bundle);
					ActivityUtil.startActivity((Activity)mContext, intent);
				}else{//申请
					Intent intent = new Intent((Activity)mContext, GroupDetailAct.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("GROUP_BUNDLE_ITEM", group);
					intent.putExtras(bundle);
					ActivityUtil.startActivity((Activity)mContext, intent);
				}
			}
		});
		return convertView;
	}
	
	private class  Holder{
		public RoundImageView  image;
		public TextView  mName;
	}

}

/*
 * Binds a list of Serving items to grid cells that each show a round logo and a name, and opens a
 * screen for the tapped item. getView inflates a cell once and keeps its two views in a Holder
 * stored as the view's tag. On every call it rebinds the logo, the name and the click listener for
 * the given position. A tap opens ServingMessageAct for a subscribed item and ServingDetailAct
 * otherwise.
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
import cn.evmeza.R;
import cn.evmeza.model.Serving;
import cn.evmeza.ui.find.ServingDetailAct;
import cn.evmeza.ui.privateletter.ServingMessageAct;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.widget.RoundImageView;

import java.util.List;

public class MyServiceGridAdapter extends BaseAdapter {

	private Context mContext;

	private List<Serving> mServingList;

	/**
	 * The list is kept by reference, so changes made to it later show through getCount and
	 * getView. The context must be an Activity, because the click handler casts it to one.
	 */
	public MyServiceGridAdapter(Context context, List<Serving> list) {
		this.mContext = context;
		this.mServingList = list;
	}

	@Override
	public int getCount() {
		return mServingList.size();
	}

	@Override
	public Object getItem(int position) {
		return mServingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A null convertView means a new cell must be inflated. Otherwise its Holder is read back
		// from the tag set below, which avoids repeating findViewById.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext,
					R.layout.my_fragment_grid_item, null);
			holder.image = (RoundImageView) convertView
					.findViewById(R.id.my_fragment_grid_item_img);
			// Runs only when a cell is first inflated; recycled cells keep this size, which is
			// 48dp converted to pixels.
			holder.image.setImageSize(DensityUtil.dip2px(mContext, 48.0F));
			holder.mName = (TextView) convertView
					.findViewById(R.id.my_fragment_grid_item_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Serving serving = mServingList.get(position);
		// "".endsWith(logo) is true only for an empty logo, so this branch runs for any non-null,
		// non-empty logo. Null or empty falls back to the default drawable.
		if (serving.getLogo() != null && !"".endsWith(serving.getLogo())) {
			ImageHolder.setAvatar(holder.image, serving.getLogo(),
					R.drawable.default_serving_logo);
		} else {
			ImageHolder.setAvatar(holder.image, null, R.drawable.default_serving_logo);
		}

		String servingName = serving.getName();
		holder.mName.setText(servingName);
		// Set again on every bind, because a recycled cell would otherwise keep the listener, and
		// with it the Serving, of an earlier position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The two targets read the item under different keys: "serving" as an extra, and
				// "SERVING_ITEM" in a bundle.
				if (serving.isSubscribed()) {
					Intent intent = new Intent((Activity) mContext,
							ServingMessageAct.class);
					intent.putExtra("serving", serving);
					ActivityUtil.startActivity((Activity) mContext, intent);
				} else {
					Intent intent = new Intent((Activity) mContext,
							ServingDetailAct.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("SERVING_ITEM", serving);
					intent.putExtras(bundle);
					ActivityUtil.startActivity((Activity) mContext, intent);
				}
			}
		});

		return convertView;
	}

	private class Holder {
		public RoundImageView image;

		public TextView mName;
	}

}

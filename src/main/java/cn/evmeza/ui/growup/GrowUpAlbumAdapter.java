/*
 * Grid adapter for growth albums. getView reuses a holder kept under a keyed tag and fills the
 * cover and name from the CareAlbum, or shows the create-album cell when the name is null. The
 * album also goes into the view's unkeyed tag for click handlers to read.
 */
package cn.evmeza.ui.growup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.CareAlbum;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.List;

/**
 * 成长相册网格：封面和名字。每个格子 setTag(CareAlbum)；最后一个没有名字的空相册是“创建相册”格子。
 */
public class GrowUpAlbumAdapter extends ZYAdapter {
	private static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;

	public GrowUpAlbumAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.growup_album_list_item, null);
			vh = new ViewHolder();
			vh.ivCover = (ImageView) convertView.findViewById(R.id.imageViewAlbumCover);
			vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		CareAlbum album = (CareAlbum) baseModelList.get(position);
		// A null name is the only test for the create cell, so an album with an empty name still
		// renders as a normal album.
		if (album.getName() == null) {
			// 创建相册
			vh.ivCover.setImageResource(R.drawable.growup_album_create);
			if (vh.tvName != null) {
				vh.tvName.setText(R.string.create_album);
			}
		} else {
			// Without a cover, null is passed, with the default cover drawable as the fallback.
			String cover = album.getAlbumCover() == null ? null : album.getAlbumCover().getThumbMiddleUrl();
			ImageHolder.setAvatar(vh.ivCover, cover, R.drawable.growup_album_default_cover);
			if (vh.tvName != null) {
				vh.tvName.setText(album.getName());
			}
		}
		convertView.setTag(album);
		return convertView;
	}

	static class ViewHolder {
		ImageView ivCover;
		TextView tvName;
	}
}

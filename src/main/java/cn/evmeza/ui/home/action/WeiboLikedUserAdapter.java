/*
 * Fills rows of the like list from WeiboLikedUser models: the avatar through ImageHolder, the name
 * through HomeNoticeAdapter.setText. getView keeps its own two-field holder under a keyed tag and
 * puts the user in the plain tag. userListener takes the uid and name from that tag to open the
 * profile with CommonOperation.showUserInfo.
 */
package cn.evmeza.ui.home.action;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.WeiboLikedUser;
import cn.evmeza.ui.home.HomeNoticeAdapter;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.List;

/**
 * 赞过的人：头像和名字，点击查看资料
 */
public class WeiboLikedUserAdapter extends WeiboActionContentAdapter {
	/**
	 * setTag(int, Object) needs a resource id as its key; the plain tag stays free for the user.
	 */
	private static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;

	public WeiboLikedUserAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.weibo_liked_user_list_item, null);
			vh = new ViewHolder();
			vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		WeiboLikedUser user = (WeiboLikedUser) baseModelList.get(position);
		// The row layout may lack iv_avatar, so the avatar is set only when the view was found.
		if (vh.ivAvatar != null) {
			ImageHolder.setAvatar(vh.ivAvatar, user.getUface());
		}
		HomeNoticeAdapter.setText(vh.tvName, user.getUname());
		convertView.setTag(user);
		// Every row is clickable; unlike the comment and forward lists, there is no sending state
		// to exclude.
		convertView.setOnClickListener(userListener);
		return convertView;
	}

	View.OnClickListener userListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WeiboLikedUser user = (WeiboLikedUser) v.getTag();
			CommonOperation.showUserInfo(user.getUid(), user.getUname(), context);
		}
	};

	/**
	 * Filled once per inflated row and reused when the row is recycled.
	 */
	static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
	}
}

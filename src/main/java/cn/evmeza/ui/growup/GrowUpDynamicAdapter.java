/*
 * Binds each CareDynamicInfo in the inherited baseModelList to a recycled row, caching its child
 * views in a ViewHolder kept under a resource-id tag. Three shared listeners act on the record
 * carried by the tapped view. The row opens GrowUpDynamicDetailAct, the comment count starts
 * CreateWeiboAct for a result returned to the owning fragment, and the like count flips the like
 * locally, refreshes, then takes the count the server returns.
 */
package cn.evmeza.ui.growup;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.CareDynamicInfo;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.home.HomeNoticeAdapter;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.List;

/**
 * 班级成长动态列表：头像、名字、内容、图片、赞数、评论数；点赞数赞或取消赞，点评论数写评论（CreateWeiboAct 动作 102），
 * 点这一行看详情（GrowUpDynamicDetailAct）
 */
public class GrowUpDynamicAdapter extends ZYAdapter {
	/**
	 * This is the key for the ViewHolder on a row. The row's CareDynamicInfo is stored under
	 * R.string.sending_weibo, so the two tags never overwrite each other.
	 */
	private static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;

	public GrowUpDynamicAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Child views are looked up only once per inflated row; recycled rows get the holder back
		// from the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.growup_dynamic_list_item, null);
			vh = new ViewHolder();
			vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tvContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
			vh.llAttachPic = (LinearLayout) convertView.findViewById(R.id.ll_attach_pic_cotainer);
			vh.tvLike = (TextView) convertView.findViewById(R.id.tv_wb_action_like);
			vh.tvComment = (TextView) convertView.findViewById(R.id.tv_wb_action_comment);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		CareDynamicInfo info = (CareDynamicInfo) baseModelList.get(position);
		if (vh.ivAvatar != null) {
			ImageHolder.setAvatar(vh.ivAvatar, info.getFace());
		}
		HomeNoticeAdapter.setText(vh.tvName, info.getUsername());
		if (vh.tvContent != null) {
			WeiboContentUtil.setHomeWorkDetailContent(context, info.getContent(), vh.tvContent, false);
		}
		if (vh.llAttachPic != null) {
			HomeNoticeAdapter.setAttachPics(context, vh.llAttachPic, info.getAttachPics(), true);
		}
		// bindCount is given the record and a listener; likeListener and commentListener read the
		// record back from the clicked view's default tag.
		HomeNoticeAdapter.bindCount(vh.tvLike, info.getLikeCount(), info, likeListener);
		// The selected state shows whether the current user has liked this record.
		vh.tvLike.setSelected(info.isHasLike());
		HomeNoticeAdapter.bindCount(vh.tvComment, info.getComment(), info, commentListener);
		// The tag is reset on every call, so a recycled row always points at the record for its
		// current position.
		convertView.setTag(R.string.sending_weibo, info);
		convertView.setOnClickListener(detailListener);
		return convertView;
	}

	/**
	 * 打开详情
	 */
	View.OnClickListener detailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(context, GrowUpDynamicDetailAct.class);
			// The record is passed as a parcelable under the key GrowUpDynamicDetailAct reads.
			i.putExtra("careDynamicInfo", (CareDynamicInfo) v.getTag(R.string.sending_weibo));
			context.startActivity(i);
		}
	};

	/**
	 * 写评论
	 */
	View.OnClickListener commentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CareDynamicInfo info = (CareDynamicInfo) v.getTag();
			Intent i = new Intent(context, CreateWeiboAct.class);
			i.putExtra(AppConfig.ActionCode.ACTION_KEY, 102);
			i.putExtra("careDynamicInfo", info);
			// The activity is started from the fragment, not the context, so the result for
			// request 102 goes to the fragment's onActivityResult.
			baseFragment.startActivityForResult(i, 102);
		}
	};

	/**
	 * 赞或取消赞：先改界面上的数目，再提交，显示服务器回的赞数
	 */
	View.OnClickListener likeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CareDynamicInfo info = (CareDynamicInfo) v.getTag();
			// The old state is captured before the flip so the request matches what the user saw:
			// a liked record is unliked, and an unliked one is liked.
			final boolean liked = info.isHasLike();
			info.setHasLike(!liked);
			// Optimistic update: a count of 4 that was not liked shows 5 at once, before the
			// server answers.
			info.setLikeCount(info.getLikeCount() + (liked ? -1 : 1));
			notifyDataSetChanged();
			new BizDataAsyncTask<Integer>() {
				@Override
				protected Integer doExecute() throws ZYException, BizFailure {
					return liked ? CareBiz.UnLikeCareDynamic(info.getId()) : CareBiz.LikeCareDynamic(info.getId());
				}

				@Override
				protected void onExecuteSucceeded(Integer count) {
					// The server's count replaces the local guess. Only the success path is
					// handled, so otherwise the flipped state and count stay as set above.
					info.setLikeCount(count);
					notifyDataSetChanged();
				}
			}.execute();
		}
	};

	static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvContent;
		LinearLayout llAttachPic;
		TextView tvLike;
		TextView tvComment;
	}
}

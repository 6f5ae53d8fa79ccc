/*
 * Shows one growth dynamic passed in the careDynamicInfo extra, with its like and comment counts
 * and a list of users who liked it. The activity is the click listener for back, the like count
 * and the comment count. Liking flips the state at once and then takes the server's count;
 * commenting goes through CreateWeiboAct and returns through onActivityResult. After either change
 * succeeds, the screen refreshes its own views and broadcasts the updated record.
 */
package cn.evmeza.ui.growup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.CareDynamicInfo;
import cn.evmeza.ui.BaseAct;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.home.HomeNoticeAdapter;
import cn.evmeza.ui.home.action.WeiboLikedUserAdapter;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.ArrayList;

/**
 * 成长动态详情：这条动态和赞过的人（extra careDynamicInfo）。
 * 赞、取消赞或评论后发 evmeza.action.refresh.carelist，动态列表换上这条。
 */
public class GrowUpDynamicDetailAct extends BaseAct implements View.OnClickListener {

	private CareDynamicInfo careDynamicInfo;
	private TextView tvLike;
	private TextView tvComment;
	private GrowUpDynamicLikedUserListView lvLike;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.growup_dynamic_detail_fragment);
		// The extra is required: every later line in onCreate uses it without a null check.
		careDynamicInfo = getIntent().getParcelableExtra("careDynamicInfo");
		findViewById(R.id.btn_back).setOnClickListener(this);

		ImageHolder.setAvatar((ImageView) findViewById(R.id.iv_avatar), careDynamicInfo.getFace());
		HomeNoticeAdapter.setText((TextView) findViewById(R.id.tv_name), careDynamicInfo.getUsername());
		WeiboContentUtil.setHomeWorkDetailContent(this, careDynamicInfo.getContent(),
				(TextView) findViewById(R.id.tv_weibo_content), false);
		HomeNoticeAdapter.setAttachPics(this, (LinearLayout) findViewById(R.id.ll_attach_pic_cotainer),
				careDynamicInfo.getAttachPics(), true);
		tvLike = (TextView) findViewById(R.id.tv_wb_action_like);
		tvComment = (TextView) findViewById(R.id.tv_wb_action_comment);
		showCounts();

		lvLike = (GrowUpDynamicLikedUserListView) findViewById(R.id.lv_like);
		// The liked-user list gets the record before its first refreshNew, and onActivityResult
		// hands it the replacement record later.
		lvLike.setCareDynamicInfo(careDynamicInfo);
		lvLike.setAdapter(new WeiboLikedUserAdapter(new ArrayList<BaseModel>(), this));
		lvLike.refreshNew();
	}

	private void showCounts() {
		// Both counts are rebound with this activity as listener, so taps reach onClick by view
		// id; this runs again every time the record changes.
		HomeNoticeAdapter.bindCount(tvLike, careDynamicInfo.getLikeCount(), careDynamicInfo, this);
		tvLike.setSelected(careDynamicInfo.isHasLike());
		HomeNoticeAdapter.bindCount(tvComment, careDynamicInfo.getComment(), careDynamicInfo, this);
	}

	/** 通知动态列表换上这条 */
	private void notifyList() {
		Intent i = new Intent("evmeza.action.refresh.carelist");
		i.putExtra("careDynamicInfo", careDynamicInfo);
		sendBroadcast(i);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.tv_wb_action_like:
			changeLikeStatus();
			break;
		case R.id.tv_wb_action_comment:
			Intent i = new Intent(this, CreateWeiboAct.class);
			i.putExtra(AppConfig.ActionCode.ACTION_KEY, 102);
			i.putExtra("careDynamicInfo", careDynamicInfo);
			startActivityForResult(i, 102);
			break;
		}
	}

	private void changeLikeStatus() {
		// As in GrowUpDynamicAdapter, the old state chooses the request, and the count moves by
		// one before the server replies.
		final boolean liked = careDynamicInfo.isHasLike();
		careDynamicInfo.setHasLike(!liked);
		careDynamicInfo.setLikeCount(careDynamicInfo.getLikeCount() + (liked ? -1 : 1));
		showCounts();
		new BizDataAsyncTask<Integer>() {
			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				return liked ? CareBiz.UnLikeCareDynamic(careDynamicInfo.getId())
						: CareBiz.LikeCareDynamic(careDynamicInfo.getId());
			}

			@Override
			protected void onExecuteSucceeded(Integer count) {
				careDynamicInfo.setLikeCount(count);
				showCounts();
				// Once the server has answered, the liked-user list is reloaded and the list
				// screen receives the new record through the broadcast.
				lvLike.refreshNew();
				notifyList();
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 评论成功：CreateWeiboAct 带回评论数加一的动态
		if (resultCode == 103 && data != null) {
			careDynamicInfo = data.getParcelableExtra("careDynamicInfo");
			lvLike.setCareDynamicInfo(careDynamicInfo);
			showCounts();
			notifyList();
		}
	}
}

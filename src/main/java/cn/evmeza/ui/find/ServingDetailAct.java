/*
 * Shows one Serving from the SERVING_ITEM extra and lets the user follow or unfollow it. The
 * button sends the request through ServingAdapter.changeSubscription, but this screen only updates
 * when onFeedback receives the resulting broadcast with an equal Serving; it then swaps in that
 * copy and reruns showState. While the serving is followed, the message row opens
 * ServingMessageAct through openServing.
 */
package cn.evmeza.ui.find;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.R;
import cn.evmeza.model.Serving;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ui.image.ImageHolder;

/**
 * 服务号详情（serving_detail），Bundle SERVING_ITEM（Serving）。可关注/取消关注；
 * 已关注时点“消息”进入 ServingMessageAct。
 */
public class ServingDetailAct extends BaseReceiverAct implements View.OnClickListener {

	private Serving serving;
	private Button btnState;
	private View llMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serving_detail);
		serving = getIntent().getParcelableExtra("SERVING_ITEM");
		// Returning right after finish keeps the rest of onCreate from dereferencing a null
		// serving.
		if (null == serving) {
			finish();
			return;
		}
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		ImageView ivLogo = (ImageView) findViewById(R.id.iv_serving_detail_logo);
		TextView tvName = (TextView) findViewById(R.id.tv_name);
		TextView tvContent = (TextView) findViewById(R.id.textViewContent);
		btnState = (Button) findViewById(R.id.btn_serving_detail_state);
		llMsg = findViewById(R.id.ll_serving_detail_msg);
		findViewById(R.id.btn_serving_detail_back).setOnClickListener(this);
		btnState.setOnClickListener(this);
		llMsg.setOnClickListener(this);

		// With no logo, ivLogo keeps whatever image the layout gives it.
		if (!StringUtil.isEmpty(serving.getLogo())) {
			ImageHolder.setAvatar(ivLogo, serving.getLogo(), R.drawable.default_serving_logo);
		}
		tvName.setText(serving.getName());
		tvContent.setText(ServingAdapter.getDescription(serving));
		showState();
	}

	/**
	 * The button label and the message row both follow isSubscribed of the current serving field,
	 * so they are redrawn together.
	 */
	private void showState() {
		btnState.setText(serving.isSubscribed() ? R.string.followed : R.string.follow);
		llMsg.setVisibility(serving.isSubscribed() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		String action = intent.getAction();
		if (ServingAdapter.ACTION_SUBSCRIBE.equals(action) || ServingAdapter.ACTION_UNSUBSCRIBE.equals(action)) {
			Serving back = intent.getParcelableExtra("serving");
			// The serving is matched with Serving.equals. Replacing the field means the next tap
			// sends the opposite request, and the message row opens with the new state.
			if (null != back && back.equals(serving)) {
				serving = back;
				showState();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_serving_detail_back:
			finishWithAnim();
			break;
		case R.id.btn_serving_detail_state:
			ServingAdapter.changeSubscription(this, waitingView, serving);
			break;
		case R.id.ll_serving_detail_msg:
			// The message row is visible only while the serving is followed, so openServing always
			// takes its message branch here.
			ServingAdapter.openServing(this, serving);
			break;
		default:
			break;
		}
	}
}

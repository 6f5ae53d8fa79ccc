/*
 * Shows four category icons, each with a badge of new topics, and opens ShowEduListAct with the
 * chosen category id. onCreate wires the back button and the icons to onClick, then showNewCounts
 * fills the badges. The counts come from intent extras, replaced by unread counts from
 * MessageCountPollThread when the intent carries newShowEdu. The counts array, the icon array and
 * the CATEGORY_* ids all follow the same order, which the badge lookup relies on.
 */
package cn.evmeza.ui.homework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.R;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.BaseReceiverAct;

/**
 * 微展播分类入口：行为习惯、性格塑造、学习方法、心理健康，图标上是各栏目的新话题数，
 * 点击进入该分类的话题列表（ShowEduListAct）。
 */
public class ShowEduAct extends BaseReceiverAct implements View.OnClickListener {

	/** 分类 id，与 BaseMessage.DataType 的 SHOWEDU_* 顺序一致 */
	public static final String CATEGORY_BEHAVIOUR_HABIT = "1";
	public static final String CATEGORY_CHARACTER_SHAPING = "2";
	public static final String CATEGORY_LEARNING_METHOD = "3";
	public static final String CATEGORY_MENTAL_HEALTH = "4";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_edu_fragment);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.iv_behavioral_habit).setOnClickListener(this);
		findViewById(R.id.iv_character_shaping).setOnClickListener(this);
		findViewById(R.id.iv_learning_method).setOnClickListener(this);
		findViewById(R.id.iv_mental_health).setOnClickListener(this);
		showNewCounts();
	}

	/**
	 * 各栏目图标上的新话题数：发现页带来四个数；推送进入（newShowEdu）时取轮询到的新消息
	 */
	private void showNewCounts() {
		Intent i = getIntent();
		// Missing extras count as 0, which hides the badge.
		int[] counts = { i.getIntExtra("newShowEduBehaviourCount", 0), i.getIntExtra("newShowEduCSCount", 0),
				i.getIntExtra("newShowEduLMCount", 0), i.getIntExtra("newShowEduMHCount", 0) };
		// When the poll thread instance is null, the counts from the intent are kept.
		if (i.hasExtra("newShowEdu") && MessageCountPollThread.getInstance() != null) {
			for (BaseMessage bm : MessageCountPollThread.getInstance().getNewMessageList()) {
				// SHOWEDU_* 与栏目 1..4 同序
				int k = bm.getDataType() - BaseMessage.DataType.SHOWEDU_BEHAVIOUR_HABIT;
				// Example: a message of type SHOWEDU_BEHAVIOUR_HABIT + 2 sets counts[2], the
				// learning-method badge, while types outside 0..3 are skipped. A later message of
				// the same type overwrites an earlier one.
				if (k >= 0 && k < counts.length) {
					counts[k] = bm.getUnreadCount();
				}
			}
		}
		int[] icons = { R.id.iv_behavioral_habit, R.id.iv_character_shaping, R.id.iv_learning_method,
				R.id.iv_mental_health };
		for (int k = 0; k < icons.length; k++) {
			// Each badge is looked up in its icon's parent, so every icon must share a parent with
			// its own tv_msg_count; otherwise badge is null.
			TextView badge = (TextView) ((View) findViewById(icons[k]).getParent()).findViewById(R.id.tv_msg_count);
			badge.setVisibility(counts[k] > 0 ? View.VISIBLE : View.GONE);
			// The text is set even when the badge is hidden.
			badge.setText(StringUtil.genNewMsgCountString(counts[k]));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.iv_behavioral_habit:
			openCategory(CATEGORY_BEHAVIOUR_HABIT);
			break;
		case R.id.iv_character_shaping:
			openCategory(CATEGORY_CHARACTER_SHAPING);
			break;
		case R.id.iv_learning_method:
			openCategory(CATEGORY_LEARNING_METHOD);
			break;
		case R.id.iv_mental_health:
			openCategory(CATEGORY_MENTAL_HEALTH);
			break;
		default:
			break;
		}
	}

	/**
	 * The category id goes out as the string extra showeducategory.
	 */
	private void openCategory(String category) {
		Intent intent = new Intent(this, ShowEduListAct.class);
		intent.putExtra("showeducategory", category);
		ActivityUtil.startActivity(this, intent);
	}
}

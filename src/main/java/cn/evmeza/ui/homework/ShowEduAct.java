package cn.evmeza.ui.homework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.allrun.android.utils.ActivityUtil;
import cn.evmeza.R;
import cn.evmeza.ui.BaseReceiverAct;

/**
 * 微展播分类入口：行为习惯、性格塑造、学习方法、心理健康，点击进入该分类的话题列表（ShowEduListAct）。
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

	private void openCategory(String category) {
		Intent intent = new Intent(this, ShowEduListAct.class);
		intent.putExtra("showeducategory", category);
		ActivityUtil.startActivity(this, intent);
	}
}

/*
 * Lets the user pick male or female and returns the choice to the caller. The current value
 * arrives under KEY_USER_SEX, with 1 for male and 0 for female, and any other value, including the
 * missing default of -1, shows no check mark. Any tap on a row or on back finishes the screen, and
 * onPreFinish puts sex into the result.
 */
package cn.evmeza.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.evmeza.R;
import cn.evmeza.ui.BaseAct;

/**
 * @func 性别修改
 * @package cn.evmeza.ui.my
 */

public class MySexSettingAct extends BaseAct implements View.OnClickListener {

	public static final String KEY_USER_SEX = "key_user_sex";

	private ImageView ivMale;

	private ImageView ivFemale;

	private LinearLayout llMale;

	private LinearLayout llFemale;

	private int sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_sex_set);

		sex = getIntent().getIntExtra(KEY_USER_SEX, -1);

		llMale = (LinearLayout) findViewById(R.id.ll_male);
		llFemale = (LinearLayout) findViewById(R.id.ll_female);
		ivMale = (ImageView) findViewById(R.id.iv_male);
		ivFemale = (ImageView) findViewById(R.id.iv_female);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		llMale.setOnClickListener(this);
		llFemale.setOnClickListener(this);
		// 初始化
		if (sex == 1) {
			ivMale.setVisibility(View.VISIBLE);
			ivFemale.setVisibility(View.GONE);
		} else if (sex == 0) {
			ivMale.setVisibility(View.GONE);
			ivFemale.setVisibility(View.VISIBLE);
		} else {
			ivMale.setVisibility(View.GONE);
			ivFemale.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		// Tapping a row records the choice and closes at once; back falls into default and closes
		// with the value unchanged.
		switch (v.getId()) {
		case R.id.ll_male:
			ivFemale.setVisibility(View.GONE);
			ivMale.setVisibility(View.VISIBLE);
			sex = 1;
			break;
		case R.id.ll_female:
			ivMale.setVisibility(View.GONE);
			ivFemale.setVisibility(View.VISIBLE);
			sex = 0;
			break;
		default:
			break;
		}
		this.finishWithAnim();
	}

	/**
	 * Always reports RESULT_OK, even after back, with the initial value or -1 if none was passed
	 * in.
	 */
	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		Intent intent = new Intent();
		intent.putExtra(KEY_USER_SEX, sex);
		setResult(RESULT_OK, intent);
	}
}

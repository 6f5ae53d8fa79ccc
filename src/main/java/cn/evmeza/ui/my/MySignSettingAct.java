/*
 * Edits the user's signature and returns it to the caller under KEY_USER_SIGNATURE. The text comes
 * in through the intent and fills the field, and a counter shows how many of MAX_SIGNATURE_LENGTH
 * characters are left. Save compares the trimmed text with signatureold, and signatureold is the
 * value that onPreFinish puts into the result.
 */
package cn.evmeza.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.evmeza.R;
import cn.evmeza.ui.BaseAct;
import cn.evmeza.util.ui.PromptOk;

/**
 * @func 签名修改
 * @package cn.evmeza.ui.my
 */

public class MySignSettingAct extends BaseAct {

	public static final String KEY_USER_SIGNATURE = "key_user_signature";

	public static final int MAX_SIGNATURE_LENGTH = 20;

	private EditText edtSignature;

	private String signature;

	/**
	 * Holds the last accepted value; it changes only when Save finds different text, so back
	 * returns the previous signature.
	 */
	private String signatureold;

	private TextView tvWordsNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_signature_set);
		signature = getIntent().getStringExtra(KEY_USER_SIGNATURE);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		Button btnSave = (Button) findViewById(R.id.btn_save);
		edtSignature = (EditText) findViewById(R.id.edt_my_signature);
		tvWordsNum = (TextView) findViewById(R.id.tv_left_words_num);

		signatureold = signature;
		edtSignature.setText(signature);
		// Places the cursor at the end; this expects the intent to carry a non-null signature.
		edtSignature.setSelection(signature.length());
		tvWordsNum.setText(String
				.valueOf(MAX_SIGNATURE_LENGTH - signature.length()));

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signature = edtSignature.getText().toString().trim(); // 去掉两边空格
				// Trimming comes first, so "  hi " against a stored "hi" counts as unchanged and
				// closes without a prompt.
				if (!signature.equals(signatureold) && signature != null) {
					signatureold = signature;
					new PromptOk(MySignSettingAct.this) {
						@Override
						protected void onOk() {
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							finishWithAnim();
						}
					}.show("提示", "修改成功", "确定");
				} else {
					finishWithAnim();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithAnim();
			}
		});

		edtSignature.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Remaining count is 20 minus the current length, for example 15 characters shows
				// 5 and 23 shows -3; the length is taken before trimming.
				int len = s.length();
				tvWordsNum.setText(String.valueOf(MAX_SIGNATURE_LENGTH - len));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void onPreFinish() {
		Intent intent = new Intent();
		// Reports RESULT_OK with signatureold, so a cancelled edit returns the original text.
		intent.putExtra(KEY_USER_SIGNATURE, signatureold);
		setResult(RESULT_OK, intent);
		super.onPreFinish();
	}
}

/*
 * A screen for editing the user's name: it receives the current name under KEY_USER_NAME, shows it
 * with the cursor at the end, and updates a remaining-character counter as the text changes. Both
 * buttons close the screen through finishWithAnim, and onPreFinish puts the trimmed text back
 * under the same key with result code -1.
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

public class MyNameSettingAct extends BaseAct {

	public static final String KEY_USER_NAME = "key_user_name";

	/**
	 * Used only for the counter display; this class does not itself stop input longer than 20
	 * characters.
	 */
	public static final int MAX_SIGNATURE_LENGTH = 20;

	private EditText edtName;

	private TextView tvWordsNum;

	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_name_set);
		// The caller must supply KEY_USER_NAME, because name.length() below is called without a
		// null check.
		name = getIntent().getStringExtra(KEY_USER_NAME);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		this.edtName = (EditText) findViewById(R.id.edt_my_name);
		this.tvWordsNum = (TextView) findViewById(R.id.tv_left_words_num);
		edtName.setText(name);
		edtName.setSelection(name.length());
		// Example: a 5-character name shows 15; the same subtraction runs on every text change.
		tvWordsNum.setText(String.valueOf(MAX_SIGNATURE_LENGTH - name.length()));
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithAnim();
			}
		});
		Button btnVerifyName = (Button) findViewById(R.id.btn_verify_name);
		btnVerifyName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyName();
			}
		});
		this.edtName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int len = s.length();
				tvWordsNum.setText(String.valueOf(MAX_SIGNATURE_LENGTH - len));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Performs no validation of its own; it only closes the screen so that onPreFinish can return
	 * the text.
	 */
	private void verifyName() {
		finishWithAnim();
	}

	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		Intent intent = new Intent();
		// The trimmed text is returned without any check, so a blank or unchanged name goes back
		// to the caller as it is.
		intent.putExtra(KEY_USER_NAME, edtName.getText().toString().trim());
		// MyFragment.RESULT_OK is -1, the same value as Activity.RESULT_OK.
		setResult(MyFragment.RESULT_OK, intent);
	}
}

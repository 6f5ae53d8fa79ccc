/*
 * Shows the current profile and lets the user change name, sex, signature or avatar. The profile
 * comes from the key_user_instance extra or, failing that, from a detail_new request for the
 * current user; until one arrives, user stays null and every tap except back is ignored. The name,
 * sex and signature editors return through onActivityResult, which merges the changed field with
 * the existing values and sends them all in update. A picked picture goes to updateFace. After
 * either succeeds, the shown profile, the cached current user when the ids match, and an
 * update_current_user broadcast are all refreshed.
 */
package cn.evmeza.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.UserWeb;
import cn.evmeza.model.User;
import cn.evmeza.model.UserDetail;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.ExtraConfig;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.SelectPictureUtil;

import com.google.gson.JsonElement;

import java.io.File;

/**
 * 我的详细资料：显示头像、姓名、性别、邮箱、签名；姓名、性别、签名可进入对应设置界面修改（UserApi/update），
 * 头像从相册选一张上传（UserApi/updateFace）。
 * extra key_user_instance（User）；从 CommonOperation 进入时为 key_user_id / key_user_name，重新取资料（UserApi/detail_new）。
 */
public class MyDetailInfoAct extends BaseReceiverAct implements View.OnClickListener {

	/**
	 * Request codes that route editor results in onActivityResult.
	 */
	private static final int EDIT_SIGNATURE = ExtraConfig.MyInfoRequestCode.EDIT_SIGNATURE;
	private static final int EDIT_SEX = ExtraConfig.MyInfoRequestCode.EDIT_SEX;
	private static final int EDIT_NAME = ExtraConfig.MyInfoRequestCode.EDIT_NAME;

	private User user;
	private TextView tvName;
	private TextView tvSex;
	private TextView tvEmail;
	private TextView tvSignature;
	private ImageView ivFace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_detail_info);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvSex = (TextView) findViewById(R.id.textViewValue);
		tvEmail = (TextView) findViewById(R.id.edt_my_email);
		tvSignature = (TextView) findViewById(R.id.textViewContent);
		ivFace = (ImageView) findViewById(R.id.iv_my_avatar);
		findViewById(R.id.my_photo_ll).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.my_name_ll).setOnClickListener(this);
		findViewById(R.id.my_sex_ll).setOnClickListener(this);
		findViewById(R.id.my_sign_ll).setOnClickListener(this);

		// A passed-in user is shown at once with no network request.
		user = getIntent().getParcelableExtra("key_user_instance");
		if (null != user) {
			showUser();
		} else {
			loadUser();
		}
	}

	private void loadUser() {
		new BizDataAsyncTask<UserDetail>(waitingView) {
			@Override
			protected UserDetail doExecute() throws ZYException, BizFailure {
				return UserBiz.detail_new(App.getCurrentUser().getId(), null);
			}

			@Override
			protected void onExecuteSucceeded(UserDetail result) {
				// A failed or empty reply leaves user null, so the edit rows stay inactive.
				if (null != result && null != result.getUser()) {
					user = result.getUser();
					showUser();
				}
			}
		}.execute();
	}

	private void showUser() {
		tvName.setText(user.getUserName());
		// Any sex value other than 1 is shown with the women label.
		tvSex.setText(user.getSex() == 1 ? R.string.man : R.string.women);
		tvEmail.setText(user.getEmail());
		tvSignature.setText(user.getMood());
		// An empty face address leaves the avatar view as laid out.
		if (!StringUtil.isEmpty(user.getFace())) {
			ImageHolder.setAvatar(ivFace, user.getFace(), R.drawable.default_avatar);
		}
	}

	@Override
	public void onClick(View v) {
		// Editing needs the loaded profile, so only back works while user is null.
		if (null == user && v.getId() != R.id.btn_back) {
			return;
		}
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.my_photo_ll:
			SelectPictureUtil.selectOnePicFromSdCard(this);
			break;
		case R.id.my_name_ll:
			intent = new Intent(this, MyNameSettingAct.class);
			intent.putExtra(MyNameSettingAct.KEY_USER_NAME, user.getUserName());
			ActivityUtil.startActivityForResult(this, intent, EDIT_NAME);
			break;
		case R.id.my_sex_ll:
			intent = new Intent(this, MySexSettingAct.class);
			intent.putExtra(MySexSettingAct.KEY_USER_SEX, user.getSex());
			ActivityUtil.startActivityForResult(this, intent, EDIT_SEX);
			break;
		case R.id.my_sign_ll:
			intent = new Intent(this, MySignSettingAct.class);
			// A null signature is passed to the editor as an empty string.
			intent.putExtra(MySignSettingAct.KEY_USER_SIGNATURE, null == user.getMood() ? "" : user.getMood());
			ActivityUtil.startActivityForResult(this, intent, EDIT_SIGNATURE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picture picker is handled first and returns on its own, whatever the result code is
		// compared with RESULT_OK.
		if (requestCode == SelectPictureUtil.REQUEST_SDCARD_PIC && resultCode == SelectPictureUtil.RESULT_SELECTED
				&& null != data && null != user) {
			ImageInFolder pic = data.getParcelableExtra("selected_image_list");
			if (null != pic) {
				updateFace(new File(pic.getPath()));
			}
			return;
		}
		if (resultCode != RESULT_OK || null == data || null == user) {
			return;
		}
		// Starts from the current values so only the edited field changes. For example, an
		// EDIT_SEX result of 0 keeps the old name and mood and sends sex 0.
		String name = user.getUserName();
		int sex = user.getSex();
		String mood = user.getMood();
		switch (requestCode) {
		case EDIT_NAME:
			name = data.getStringExtra(MyNameSettingAct.KEY_USER_NAME);
			break;
		case EDIT_SEX:
			// A missing sex extra keeps the current sex.
			sex = data.getIntExtra(MySexSettingAct.KEY_USER_SEX, sex);
			break;
		case EDIT_SIGNATURE:
			mood = data.getStringExtra(MySignSettingAct.KEY_USER_SIGNATURE);
			break;
		default:
			return;
		}
		// An empty name stops the update, so sex and signature edits are also dropped when the
		// stored name is empty.
		if (null == name || name.length() == 0) {
			return;
		}
		// Nothing is sent when all three values equal the stored ones; a null mood counts as equal
		// only to a null stored mood.
		if (name.equals(user.getUserName()) && sex == user.getSex() && (null == mood ? null == user.getMood() : mood.equals(user.getMood()))) {
			return;
		}
		update(name, sex, mood);
	}

	/** 上传新头像，回复为头像地址 */
	private void updateFace(final File face) {
		new BizDataAsyncTask<String>(waitingView) {
			@Override
			protected String doExecute() throws ZYException, BizFailure {
				JsonElement result = UserWeb.updateFace(face);
				// The reply is taken as the new avatar address; null or JSON null gives null.
				return null == result || result.isJsonNull() ? null : result.getAsString();
			}

			@Override
			protected void onExecuteSucceeded(String result) {
				// An empty address changes nothing locally.
				if (StringUtil.isEmpty(result)) {
					return;
				}
				user.setFace(result);
				showUser();
				User current = App.getCurrentUser();
				// The session's cached user is refreshed only when the profile shown belongs to
				// the current user.
				if (null != current && current.getId() == user.getId()) {
					current.setFace(result);
					getAppSession().updateCacheUser(current);
				}
				sendBroadcast(new Intent("evmeza.action.update_current_user"));
			}
		}.execute();
	}

	private void update(final String name, final int sex, final String mood) {
		new BizDataAsyncTask<Void>(waitingView) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// The service takes the full profile, so email, province, city and birthday are
				// sent again unchanged.
				UserWeb.update(name, user.getEmail(), sex, user.getProvince(), user.getCity(), mood, user.getBirthday());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The local copy changes only after the request succeeds.
				user.setUserName(name);
				user.setSex(sex);
				user.setMood(mood);
				showUser();
				User current = App.getCurrentUser();
				if (null != current && current.getId() == user.getId()) {
					current.setUserName(name);
					current.setSex(sex);
					current.setMood(mood);
					getAppSession().updateCacheUser(current);
				}
				sendBroadcast(new Intent("evmeza.action.update_current_user"));
			}
		}.execute();
	}
}

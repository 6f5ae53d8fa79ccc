/*
 * Shows the app name and the installed version name in the title view, and closes on the back
 * button.
 */
package cn.evmeza.ui.my;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.evmeza.R;
import cn.evmeza.ui.BaseAct;

/**
 * 关于：显示应用名称与版本号
 */
public class AboutAct extends BaseAct implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_act);
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView tvVersion = (TextView) findViewById(R.id.tv_title);
		tvVersion.setText(getString(R.string.app_name) + " " + getString(R.string.current_version) + getVersionName());
	}

	/**
	 * Reads this package's versionName from PackageManager; if the lookup fails, the label ends
	 * with an empty version.
	 */
	private String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finishWithAnim();
		}
	}
}

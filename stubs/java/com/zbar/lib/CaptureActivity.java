// Stand-in for the zbar QR scanner (com.zbar.lib): the camera scanner is a device; this screen finishes with RESULT_CANCELED.
package com.zbar.lib;

import android.app.Activity;
import android.os.Bundle;

/** 扫码界面替身：没有摄像头扫码，直接以取消结束 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}

/*
 * Shows one fixed image, loaded through the shared ImageLoader from an address in AppConfig, with
 * a back button that closes the screen.
 */
package cn.evmeza.ui.my;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ui.image.ImageLoader;

public class TwoDimensionCodeAct extends BaseReceiverAct {

	/**
	 * Static, so every instance of this screen shares the loader obtained once when the class
	 * loads.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	private Button btnBack;
	private ImageView ivAndroidTwoDimensionCodeParent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.two_dimension_code);

		init();
	}

	private void init() {
		btnBack =(Button) findViewById(R.id.btn_back);
		ivAndroidTwoDimensionCodeParent =(ImageView) findViewById(R.id.iv_android_two_dimension_code_parent);
		
		imageLoader.loadOriginalImage(
				AppConfig.ANDROID_TWO_DIMENSION_CODE_PARENT,
				ivAndroidTwoDimensionCodeParent);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWithAnim();
			}
		});
	}
}

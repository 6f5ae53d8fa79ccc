/*
 * Abstract list adapter that shows each City's name in a row and hands taps to onCitySelect, which
 * the owning screen implements. getView inflates a fresh row for every position and ignores
 * convertView. It stores the City as the TextView's tag, so the tap handler can recover the model
 * from the clicked view alone.
 */
package cn.evmeza.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.City;
import cn.evmeza.ui.fragment.BaseFragment;

import java.util.List;

public abstract class SelectSchoolAdapter extends ZYAdapter {
	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;

	public SelectSchoolAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	public SelectSchoolAdapter(List<BaseModel> baseModels,
			BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = View.inflate(context, R.layout.login_select_provice_item,
				null);
		TextView textViewProvinceName = (TextView) view
				.findViewById(R.id.textViewProvinceName);
		City tempC = (City) baseModelList.get(position);
		textViewProvinceName.setText(tempC.getcName());
		textViewProvinceName.setTag(tempC);
		// One shared listener serves every row; the clicked view's tag tells the rows apart.
		textViewProvinceName.setOnClickListener(gotoSelectCity);
		return view;
	}

	private View.OnClickListener gotoSelectCity = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onCitySelect(v);
		}
	};

	/**
	 * Package-private, so implementations live in this package, as the ones in SelectSchoolAct do.
	 */
	abstract void onCitySelect(View v);
}

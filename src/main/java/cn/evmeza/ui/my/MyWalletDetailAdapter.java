/*
 * Renders WalletInfo records as list rows: date as MM-dd from a seconds timestamp, remark, signed
 * amount and a state label. Type 1 rows show the outgoing amount with "- " and one of three state
 * labels. Type 2 rows show the incoming amount with "+ " and one of two state labels. Recycled
 * rows reuse a ViewHolder stored as a keyed tag.
 */
package cn.evmeza.ui.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.WalletInfo;
import cn.evmeza.ui.fragment.BaseFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 我的钱包 适配器
 */
public class MyWalletDetailAdapter extends ZYAdapter {

	/**
	 * Kept only for callers through the getter and setter; getView does not use it.
	 */
	private WaitingView waitingView;

	public WaitingView getWaitingView() {
		return waitingView;
	}
	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}

	/**
	 * View.setTag(int, Object) requires an application resource id as the key, so string resource
	 * ids serve as keys here.
	 */
	public final static int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public final static int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;

	public final static int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public final static int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;

	public MyWalletDetailAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}
	public MyWalletDetailAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	/**
	 * Each field is cleared first and then only written when its value is present, so a null
	 * remark, a zero time, or a type or state not listed here leaves that field blank.
	 */
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;

		// A row view is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.my_wallet_detail_item,null);
			vh = new ViewHolder();
			
			vh.textViewTime=(TextView) convertView.findViewById(R.id.textViewTime);
			vh.textViewRemark=(TextView) convertView.findViewById(R.id.textViewRemark);
			vh.textViewMoney=(TextView) convertView.findViewById(R.id.textViewMoney);
			vh.textViewState=(TextView) convertView.findViewById(R.id.textViewState);
			
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		// Every item is cast to WalletInfo, so any other BaseModel type in the list throws
		// ClassCastException.
		WalletInfo tempWI = (WalletInfo) baseModelList.get(position);
		// The clearing is needed because a recycled row still holds the previous record's text.
		vh.textViewRemark.setText("");
		vh.textViewTime.setText("");
		vh.textViewMoney.setText("");
		vh.textViewState.setText("");
		
		//事务描述
		if (tempWI.getRemark()!=null) {
			
			vh.textViewRemark.setText(tempWI.getRemark());
		}
		
		//时间
		if (tempWI.getTime()!=0) {

			DateFormat sdf = new SimpleDateFormat("MM-dd");
			// The stored time is in seconds. For example, 1,700,000,000 becomes 1,700,000,000,000
			// ms before it is formatted in the device's default time zone.
			long time = tempWI.getTime() * 1000L;
			vh.textViewTime.setText(sdf.format(time));
		}
		
		//事务描述
		if (tempWI.getRemark()!=null) {
			
			vh.textViewRemark.setText(tempWI.getRemark());
		}
		
		//1支出
		if (tempWI.getType() == 1) {
			
			// An outmoney of 25 shows as "- 25", using String.valueOf formatting of the field.
			vh.textViewMoney.setText("- " + String.valueOf(tempWI.getOutmoney()));

			// For expense rows only states 0, 1 and 2 have labels; any other state leaves the
			// label blank.
			switch (tempWI.getState()) {
			case 0:
				vh.textViewState.setText("未支付");
				break;

			case 1:
				vh.textViewState.setText("已关闭");
				break;

			case 2:
				vh.textViewState.setText("已完成");
				break;
			}
		}
		
		//2收入
		if (tempWI.getType() == 2) {
			
			vh.textViewMoney.setText("+ " + String.valueOf(tempWI.getInmoney()));

			// For income rows only states 0 and 1 have labels.
			switch (tempWI.getState()) {
			case 0:
				vh.textViewState.setText("未付款");
				break;
			case 1:
				vh.textViewState.setText("已付款");
				break;
			}
		}

		return convertView;
	}

	/**
	 * Holds the four text views of a row so that reuse skips findViewById.
	 */
	public class ViewHolder {
		TextView textViewTime,textViewRemark,textViewMoney,textViewState;
	}
}

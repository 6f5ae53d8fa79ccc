/*
 * Pages the rows of one habit category, fetched through GoodHabitBiz.GetHabitFindInfo with the
 * category id set by setCate. doRefreshNew restarts at page 1, and doRefreshFooter requests the
 * next page only when rows are already loaded. An empty result or a failure moves page back by
 * one, so the same page is requested again next time. At page 0, and for category "hot" at page 1,
 * footer loads return nothing.
 */
package cn.evmeza.ui.goodhabit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 习惯达人榜自定义ListView类
 */
public class GoodHabitFindListView extends BaseListView {
	// 分类ID
	private String cate;
	// 页数
	private int page;
	
	public GoodHabitFindListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 去除分隔线
		setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}

	/**
	 * An empty result undoes the page step: after a footer load that moved page from 2 to 3, page
	 * goes back to 2, and the next footer load asks for 3 again. After an empty refreshNew, page
	 * drops to 0, which stops footer loads.
	 */
	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		super.onRefreshSucceed(baseModels, operateType);
		if (baseModels == null || baseModels.size() == 0) {
			page--;
			Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
		}
	}

	@SuppressLint("ShowToast")
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		page = 1;
		List<BaseModel> tempDatas = new ArrayList<BaseModel>();

		// 第一个参数代表分类，第二个参数代表页数
		tempDatas = (List<BaseModel>) GoodHabitBiz.GetHabitFindInfo(getCate(),page);

		return tempDatas;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		List<BaseModel> tempDatas;

		// Page 0 means the first page came back empty or failed, so there is nothing to continue
		// from.
		if (page == 0) {
			tempDatas = new ArrayList<BaseModel>();
		} else if(getCate() != null && !"".equals(getCate().trim()) && "hot".equals(getCate()) && page == 1){
			tempDatas = new ArrayList<BaseModel>();
		} else {
			page++;

			// 获取当前ArrayListData容器中临时记录条数

			int size = listData.size();

			// With no rows loaded, no request is made, but page has already been advanced.
			if (size > 0) {// 有数据才获取下一页列表的数据
				tempDatas = new ArrayList<BaseModel>();

				tempDatas = (List<BaseModel>) GoodHabitBiz.GetHabitFindInfo(getCate(),page);

			} else {
				tempDatas = new ArrayList<BaseModel>();
			}
		}

		return tempDatas;
	}

	@Override
	protected void onRefreshFailed(int operateType) {
		super.onRefreshFailed(operateType);
		// Undoes the step made by the last load, so a failed first page leaves page at 0.
		page--;
	}

	/**
	 * 取消异步请求
	 */
	public void cancelRefreshTask() {
		if (refreshTask != null)
			refreshTask.cancel(true);
	}

	public String getCate() {
		return cate;
	}

	public void setCate(String cate) {
		this.cate = cate;
	}
}

/*
 * Paged list of servings built on BaseListView. doRefreshNew loads the first page with the current
 * key, and doRefreshFooter loads the page after the last shown item's id with curKey, so paging
 * continues the search that filled the list even if key has changed since. After a first-page
 * load, onRefreshSucceed records the key used and reports a cancelled search.
 */
package cn.evmeza.ui.find;

import android.content.Context;
import android.util.AttributeSet;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.biz.ServingBiz;
import cn.evmeza.model.Serving;
import cn.evmeza.ui.listview.BaseListView;
import cn.evmeza.util.OnSearchCanceledListener;

import java.util.List;

/**
 * 服务号列表（ServiceApi/ReadServiceList）。getAllServing 为 true 时取全部服务号（all=1，可按省市筛选），
 * 否则只取已关注的。key 为搜索的服务号名称；curKey 是最近一次加载完成时用的 key。
 * 设置适配器后（BaseListView）自动加载第一页，上拉按最后一个服务号的 id 分页。
 */
public class ServingListView extends BaseListView {

	/**
	 * Page size passed as the count of every request.
	 */
	private static final int COUNT = 10;

	private boolean getAllServing;
	/** 从主界面（我的服务号）进入 */
	private boolean fromMain;
	private String key = "";
	private String curKey = "";
	private int strProvince;
	private int strCity;
	private OnSearchCanceledListener onSearchCanceledListener;

	public ServingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGetAllServing(boolean getAllServing) {
		this.getAllServing = getAllServing;
	}

	public void setFromMain(boolean fromMain) {
		this.fromMain = fromMain;
	}

	public void setKey(String key) {
		// Null becomes "" and whitespace is trimmed: "  abc " becomes "abc", and "   " becomes "",
		// which clears the search.
		this.key = null == key ? "" : key.trim();
	}

	public String getCurKey() {
		return curKey;
	}

	public void setStrProvince(int strProvince) {
		this.strProvince = strProvince;
	}

	public void setStrCity(int strCity) {
		this.strCity = strCity;
	}

	public void setOnSearchCanceledListener(OnSearchCanceledListener listener) {
		this.onSearchCanceledListener = listener;
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return ServingBiz.retrieveServings(App.getCurrentUser().getId(), strProvince, strCity,
				getAllServing, 0, key, COUNT);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// maxId stays 0 for an empty list, the same value doRefreshNew uses for the first page.
		int maxId = 0;
		if (listData.size() > 0) {
			// The last item is cast to Serving, so listData must hold only Serving objects.
			maxId = ((Serving) listData.get(listData.size() - 1)).getId();
		}
		return ServingBiz.retrieveServings(App.getCurrentUser().getId(), strProvince, strCity,
				getAllServing, maxId, curKey, COUNT);
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		super.onRefreshSucceed(baseModels, operateType);
		if (operateType == OPERATE_REFRESH_NEW) {
			// 带关键字的结果被空关键字的结果替换，即取消了搜索
			boolean canceled = !"".equals(curKey) && "".equals(key);
			curKey = key;
			if (canceled && null != onSearchCanceledListener) {
				onSearchCanceledListener.onSearchCanceled();
			}
		}
	}
}

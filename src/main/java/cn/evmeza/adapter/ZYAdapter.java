/*
 * Base list adapter that backs an Android list view with a list of BaseModel items. Subclasses
 * build the row views, while the item count, item lookup and row ids all come straight from the
 * list held in baseModelList.
 */
package cn.evmeza.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.ui.fragment.BaseFragment;

import java.util.List;

public abstract class ZYAdapter extends BaseAdapter {

	protected static final int CONVERTVIEW_CLICKLISTENER_TAG = R.string.convertview_clicklistener_tag;
	protected static final int CONVERTVIEW_VIEWHOLDER_TAG = R.string.convertview_viewholder_tag;

	protected BaseFragment baseFragment;
	protected Context context;
	protected List<BaseModel> baseModelList;

	/**
	 * Takes the context from the fragment's activity when the adapter is built, so the fragment
	 * should already be attached; a detached fragment gives a null context.
	 */
	public ZYAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
		this.baseModelList = baseModels;
		this.baseFragment = baseFragment;
		this.context = baseFragment.getActivity();
	}
	
	/**
	 * Leaves baseFragment null, so subclasses built this way cannot rely on it.
	 */
	public ZYAdapter(List<BaseModel> baseModels, Context context) {
		this.baseModelList = baseModels;
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.baseModelList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.baseModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so an item's id changes when the list is reordered.
		return position;
	}

	/**
	 * @return the baseModelList
	 */
	public List<BaseModel> getBaseModelList() {
		return baseModelList;
	}
	
	/**
	 * @param baseModelList the baseModelList to set
	 */
	public void setBaseModelList(List<BaseModel> baseModelList) {
		// Swaps the list reference; getCount and getItem read the new list from their next call
		// onward.
		this.baseModelList = baseModelList;
	}
}

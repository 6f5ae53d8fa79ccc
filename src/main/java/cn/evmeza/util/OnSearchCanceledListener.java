package cn.evmeza.util;

/**
 * 取消搜索触发事件.
 * 
 */
public interface OnSearchCanceledListener {

	/**
	 * 取消搜索
	 */
	public void onSearchCanceled();
}

/*
 * Marks bottom-tab fragments through isTabFragment and makes each one provide autoRefresh.
 */
package cn.evmeza.ui.fragment;

/**
 * 主界面底部标签页的 Fragment 基类
 */
public abstract class BaseTabFragment extends BaseFragment {

	@Override
	public boolean isTabFragment() {
		return true;
	}

	/** 再次点击当前标签时自动刷新 */
	public abstract void autoRefresh();
}

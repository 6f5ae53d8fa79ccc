/*
 * Base for fragments that keeps the inflated root view and the host activity, so subclasses can
 * find views and reach the app session after inflation. onAttach stores the activity, and
 * onCreateView inflates getContentViewID() and looks up a waiting view. onActivityCreated fills in
 * the activity from getActivity if it is still missing.
 */
package cn.evmeza.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.allrun.android.widget.WaitingView;
import cn.evmeza.App;
import cn.evmeza.AppSession;

/**
 * Fragment 基类：保存根视图与宿主 Activity
 */
public abstract class BaseFragment extends Fragment {

	protected Activity mainAct;

	protected WaitingView waitingView;

	private View rootView;

	public BaseFragment() {
	}

	/** 布局资源 id */
	protected abstract int getContentViewID();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainAct = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getContentViewID(), container, false);
		// 布局里有等待视图时先取出，子类可以再赋值
		waitingView = (WaitingView) rootView.findViewById(WaitingView.WAITING_VIEW_ID);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (null == mainAct) {
			mainAct = getActivity();
		}
	}

	protected View findViewById(int id) {
		// Before onCreateView both roots are null, and this returns null instead of throwing.
		View root = null != rootView ? rootView : getView();
		return null == root ? null : root.findViewById(id);
	}

	public Activity getAct() {
		return null != mainAct ? mainAct : getActivity();
	}

	public AppSession getAppSession() {
		// Needs an attached fragment: otherwise getAct returns null, and dereferencing it throws.
		return ((App) getAct().getApplication()).getAppSession();
	}

	public WaitingView getWaitView() {
		return waitingView;
	}

	/** 广播回调，子类按需覆盖 */
	public void onFeedback(Intent intent) {
	}

	public boolean isTabFragment() {
		return false;
	}
}

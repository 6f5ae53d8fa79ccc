/*
 * A FragmentActivity base class with the same App and AppSession accessors as BaseAct. Its finish
 * path runs onPreFinish, calls finish() and then applies the given enter and exit transition
 * animations.
 */
package cn.evmeza.ui;

import android.support.v4.app.FragmentActivity;

import cn.allrun.android.widget.WaitingView;
import cn.evmeza.App;
import cn.evmeza.AppSession;
import cn.evmeza.R;

public class BaseFragmentAct extends FragmentActivity {
	
	public App getApp() {
		return (App)getApplication();
	}
	
	public AppSession getAppSession() {
		return getApp().getAppSession();
	}
	
	@Override
	public void onBackPressed() {
		finishWithAnim();
	}

	protected void onPreFinish() {
		
	}
	
	protected void finishWithAnim() {
		finishWithAnim(R.anim.none, R.anim.left_to_right);
	}
	
	/**
	 * overridePendingTransition is called right after finish(), so these animations replace the
	 * default close animation. The no-argument form uses R.anim.none and R.anim.left_to_right.
	 */
	protected void finishWithAnim(int enterAnim, int exitAnim) {
		this.onPreFinish();
		finish();
		overridePendingTransition(enterAnim, exitAnim);
	}
	
	
	/**
	 * This throws a RuntimeException if the current layout has no view with WAITING_VIEW_ID.
	 */
	public WaitingView getWaitingView() {
		WaitingView waitingView = (WaitingView)findViewById(WaitingView.WAITING_VIEW_ID);
		if(null == waitingView) {
			throw new RuntimeException("your layout has not included the \"waitingView\"");
		}
		return waitingView;
	}
}

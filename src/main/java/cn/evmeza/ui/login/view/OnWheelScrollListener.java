/*
 * Callbacks that mark when a WheelView starts and stops scrolling.
 */
package cn.evmeza.ui.login.view;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    void onScrollingFinished(WheelView wheel);
}

/*
 * Callback that reports a WheelView selection change with its old and new values.
 */
package cn.evmeza.ui.login.view;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

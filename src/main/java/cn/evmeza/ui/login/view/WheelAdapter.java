/*
 * Contract for giving an item count, the item text at an index, and the longest item length.
 */
package cn.evmeza.ui.login.view;

public interface WheelAdapter {
    public int getItemsCount();

    public abstract String getItem(int index);

    public int getMaximumLength();
}

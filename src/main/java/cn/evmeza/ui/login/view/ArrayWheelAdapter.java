/*
 * Serves array elements by index as text to a WheelAdapter consumer, and passes the maximum length
 * through unchanged.
 */
package cn.evmeza.ui.login.view;

/**
 * 以数组为数据的滚轮适配器。
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	/** 默认最大显示长度 */
	public static final int DEFAULT_LENGTH = -1;

	private T[] items;
	private int length;

	public ArrayWheelAdapter(T[] items, int length) {
		this.items = items;
		this.length = length;
	}

	public ArrayWheelAdapter(T[] items) {
		this(items, DEFAULT_LENGTH);
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	/**
	 * A null array or an out-of-range index gives null, while a null element gives an empty
	 * string, so callers can skip missing rows but still show blank ones.
	 */
	@Override
	public String getItem(int index) {
		if (items != null && index >= 0 && index < items.length) {
			return items[index] == null ? "" : items[index].toString();
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		return length;
	}
}

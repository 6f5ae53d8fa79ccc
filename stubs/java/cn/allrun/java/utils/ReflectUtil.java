// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.java.utils;

import java.lang.reflect.Field;

/** 反射工具 */
public class ReflectUtil {

	/** 按简单类名查找内部类，找不到返回 null */
	public static Class<?> getInnerClass(Class<?> outer, String simpleName) {
		if (outer == null) {
			return null;
		}
		for (Class<?> c : outer.getDeclaredClasses()) {
			if (c.getSimpleName().equals(simpleName)) {
				return c;
			}
		}
		return null;
	}

	/** 读取静态字段的值，找不到或无法读取返回 null */
	public static Object getFieldValue(Class<?> clazz, String fieldName) {
		if (clazz == null) {
			return null;
		}
		try {
			Field f = clazz.getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			return null;
		}
	}
}

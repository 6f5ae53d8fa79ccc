// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.android.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用反射快速实现 Parcelable：按声明顺序读写运行时类自己声明的非静态字段（不含父类字段），
 * skipTypes 中的类型（及其子类型）的字段跳过。write 与 read 必须用同一个类和同样的 skipTypes。
 * 基本类型直接读写；其余字段（String、包装类、File、Parcelable、Parcelable/String 的 List 等）
 * 用 Parcel.writeValue/readValue；无法写入 Parcel 的值按 null 写。
 */
public class QuickSetParcelableUtil {

	public static void write(Parcel dest, Object obj, Class<?>... skipTypes) {
		for (Field f : fields(obj.getClass(), skipTypes)) {
			try {
				writeField(dest, obj, f);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("cannot write field " + f, e);
			}
		}
	}

	public static <T> T read(Parcel source, Class<T> clazz, Class<?>... skipTypes) {
		T obj;
		try {
			java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			obj = ctor.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("no usable no-arg constructor in " + clazz, e);
		}
		ClassLoader loader = clazz.getClassLoader();
		for (Field f : fields(clazz, skipTypes)) {
			try {
				readField(source, obj, f, loader);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("cannot read field " + f, e);
			}
		}
		return obj;
	}

	private static List<Field> fields(Class<?> clazz, Class<?>... skipTypes) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
				continue;
			}
			if (isSkipped(f.getType(), skipTypes)) {
				continue;
			}
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}

	private static boolean isSkipped(Class<?> type, Class<?>... skipTypes) {
		if (skipTypes == null) {
			return false;
		}
		for (Class<?> skip : skipTypes) {
			if (skip != null && skip.isAssignableFrom(type)) {
				return true;
			}
		}
		return false;
	}

	private static void writeField(Parcel dest, Object obj, Field f) throws IllegalAccessException {
		Class<?> t = f.getType();
		if (t == int.class) {
			dest.writeInt(f.getInt(obj));
		} else if (t == long.class) {
			dest.writeLong(f.getLong(obj));
		} else if (t == boolean.class) {
			dest.writeInt(f.getBoolean(obj) ? 1 : 0);
		} else if (t == float.class) {
			dest.writeFloat(f.getFloat(obj));
		} else if (t == double.class) {
			dest.writeDouble(f.getDouble(obj));
		} else if (t == short.class) {
			dest.writeInt(f.getShort(obj));
		} else if (t == byte.class) {
			dest.writeByte(f.getByte(obj));
		} else if (t == char.class) {
			dest.writeInt(f.getChar(obj));
		} else if (t == String.class) {
			dest.writeString((String) f.get(obj));
		} else {
			Object value = f.get(obj);
			dest.writeValue(isMarshallable(value) ? value : null);
		}
	}

	private static void readField(Parcel source, Object obj, Field f, ClassLoader loader) throws IllegalAccessException {
		Class<?> t = f.getType();
		if (t == int.class) {
			f.setInt(obj, source.readInt());
		} else if (t == long.class) {
			f.setLong(obj, source.readLong());
		} else if (t == boolean.class) {
			f.setBoolean(obj, source.readInt() != 0);
		} else if (t == float.class) {
			f.setFloat(obj, source.readFloat());
		} else if (t == double.class) {
			f.setDouble(obj, source.readDouble());
		} else if (t == short.class) {
			f.setShort(obj, (short) source.readInt());
		} else if (t == byte.class) {
			f.setByte(obj, source.readByte());
		} else if (t == char.class) {
			f.setChar(obj, (char) source.readInt());
		} else if (t == String.class) {
			f.set(obj, source.readString());
		} else {
			Object value = source.readValue(loader);
			if (value == null || t.isInstance(value)) {
				f.set(obj, value);
			}
		}
	}

	/** writeValue 能否写入该值（List 要求每个元素都能写入） */
	private static boolean isMarshallable(Object value) {
		if (value == null || value instanceof String || value instanceof Number
				|| value instanceof Boolean || value instanceof Character || value instanceof File
				|| value instanceof Parcelable) {
			return true;
		}
		if (value instanceof List) {
			for (Object o : (List<?>) value) {
				if (!isMarshallable(o)) {
					return false;
				}
			}
			return true;
		}
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!isMarshallable(e.getKey()) || !isMarshallable(e.getValue())) {
					return false;
				}
			}
			return true;
		}
		return value instanceof Serializable;
	}
}

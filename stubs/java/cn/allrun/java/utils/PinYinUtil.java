// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.java.utils;

import android.icu.text.Transliterator;

/** 汉字转拼音（用系统 ICU 的 Han-Latin 转换） */
public class PinYinUtil {

	private static Transliterator transliterator;

	private static synchronized Transliterator get() {
		if (transliterator == null) {
			transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		return transliterator;
	}

	/** 全拼，不含空格，例如 "北京一中" → "beijingyizhong" */
	public static String getPinYin(String s) {
		if (s == null) {
			return "";
		}
		return get().transliterate(s).replaceAll("\\s+", "");
	}

	/** 每个汉字拼音的首字母，其他字符转小写保留，例如 "北京一中" → "bjyz" */
	public static String getPinYinHeadChar(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				String py = get().transliterate(String.valueOf(c)).trim();
				sb.append(py.length() > 0 ? py.charAt(0) : c);
			} else if (!Character.isWhitespace(c)) {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
}

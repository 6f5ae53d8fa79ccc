// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.java.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/** 字符串工具 */
public class StringUtil {

	private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

	private static int lastMinusId = 0;

	/** null、空串或只有空白都算空 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** 32 位小写十六进制 MD5 */
	public static String toMD5String(String s) {
		if (s == null) {
			s = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 未读数角标文字，超过 99 显示 "99+" */
	public static String genNewMsgCountString(int count) {
		if (count > 99) {
			return "99+";
		}
		return String.valueOf(count);
	}

	/** 生成一个唯一的负数 id（本地缓存的待发送数据使用，和服务器的正数 id 区分） */
	public static synchronized int genMinusUniqueId() {
		int id = -(int) ((System.currentTimeMillis() / 10) % 2000000000L) - 1;
		if (id >= lastMinusId && lastMinusId != 0) {
			id = lastMinusId - 1;
		}
		lastMinusId = id;
		return id;
	}

	/** 校验手机号（11 位，1 开头） */
	public static boolean verifyPhoneNumber(String phone) {
		return phone != null && PHONE_NUMBER.matcher(phone.trim()).matches();
	}
}

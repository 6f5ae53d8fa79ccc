// Stand-in for the maker's shared library (com.allrun): written from this app's callers.
package com.allrun.common;

import java.util.UUID;

/** 字符串工具 */
public class StringUtility {

	/** 唯一 id（32 位十六进制，不含连字符），用作上传文件的 key */
	public static String getUniqueId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}

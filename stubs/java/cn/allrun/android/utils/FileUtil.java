// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.android.utils;

import java.io.File;

/** 文件工具 */
public class FileUtil {

	/** 删除目录下的所有内容；deleteSelf 为 true 时连目录本身一起删除 */
	public static void deleteDir(File dir, boolean deleteSelf) {
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDir(child, true);
				} else {
					child.delete();
				}
			}
		}
		if (deleteSelf) {
			dir.delete();
		}
	}
}

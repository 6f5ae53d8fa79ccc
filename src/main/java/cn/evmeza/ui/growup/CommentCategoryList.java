/*
 * Fixed list of review categories in the same id/name map form as the growth-record categories,
 * built by CareCategoryList.toList.
 */
package cn.evmeza.ui.growup;

import java.util.List;
import java.util.Map;

/**
 * 点评的分类
 */
public class CommentCategoryList {

	/** 分类 id 与名称 */
	private static final String[][] CATEGORIES = {
			{ "1", "表扬" },
			{ "2", "鼓励" },
			{ "3", "提醒" },
			{ "4", "建议" } };

	/**
	 * 取点评分类列表，每项的键为 id、name；每次返回新的列表
	 */
	public static List<Map<String, String>> GetCommentCategoryList() {
		return CareCategoryList.toList(CATEGORIES);
	}
}

/*
 * Fixed list of growth-record categories, turned into id/name maps for pickers. toList is shared
 * with CommentCategoryList.
 */
package cn.evmeza.ui.growup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 成长记录（关爱）的分类，发布时以 id 作为 care_cate 提交
 */
public class CareCategoryList {

	/** 分类 id 与名称，第一项为默认分类 */
	private static final String[][] CATEGORIES = {
			{ "1", "日常生活" },
			{ "2", "学习进步" },
			{ "3", "兴趣特长" },
			{ "4", "健康运动" },
			{ "5", "品德习惯" },
			{ "6", "其他" } };

	/**
	 * 取分类列表，每项的键为 id、name；每次返回新的列表
	 */
	public static List<Map<String, String>> GetCareCategoryList() {
		return toList(CATEGORIES);
	}

	/** 把 {id, 名称} 数组做成列表，每项的键为 id、name；点评分类（CommentCategoryList）也用 */
	static List<Map<String, String>> toList(String[][] categories) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Each row needs at least two entries, id first and then name. {"2","学习进步"} becomes a map
		// with id "2" and name 学习进步. New maps are built on every call, so callers may change them.
		for (String[] category : categories) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("id", category[0]);
			item.put("name", category[1]);
			list.add(item);
		}
		return list;
	}
}

/*
 * Builds the menu of question-module categories as a list of id/name maps in a fixed order: all
 * questions, my questions, my answers.
 */
package cn.evmeza.ui.homework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问答模块标题栏弹出的分类：1 全部问题、2 我的问题（可采纳回答、关闭问题）、3 我的回答。
 * 调用方用 == 比较 id，所以 id 都用字符串常量。
 */
public class ModuleCategoryList {
	public static final String ALL_QUESTIONS = "1";
	public static final String MY_QUESTIONS = "2";
	public static final String MY_ANSWERS = "3";

	/**
	 * No instances; all members are static.
	 */
	private ModuleCategoryList() {
	}

	/**
	 * 每次返回新的列表（键 "id"、"name"），调用方会清空自己的列表再加入结果
	 */
	public static List<Map<String, String>> GetModuleCategoryList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(item(ALL_QUESTIONS, "全部问题"));
		list.add(item(MY_QUESTIONS, "我的问题"));
		list.add(item(MY_ANSWERS, "我的回答"));
		return list;
	}

	/**
	 * Each entry is its own HashMap, so a caller may change one without affecting the others or
	 * later calls.
	 */
	private static Map<String, String> item(String id, String name) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("name", name);
		return map;
	}
}

/*
 * Maps a category id string to its display name by comparing the trimmed id with ShowEduAct's four
 * constants, so surrounding spaces are ignored. A null or unmatched id gives an empty string.
 */
package cn.evmeza.ui.homework;

/**
 * 秀教育的四个栏目，id 与 ShowEduAct 的 CATEGORY_* 一致：
 * 1 行为习惯、2 性格塑造、3 学习方法、4 心理健康
 */
public class ShowEduCategory {

	private ShowEduCategory() {
	}

	/**
	 * 栏目 id 对应的名称，未知 id 返回空串
	 */
	public static String GetShowEduCategoryName(String categoryId) {
		if (categoryId == null) {
			return "";
		}
		String id = categoryId.trim();
		if (ShowEduAct.CATEGORY_BEHAVIOUR_HABIT.equals(id)) {
			return "行为习惯";
		} else if (ShowEduAct.CATEGORY_CHARACTER_SHAPING.equals(id)) {
			return "性格塑造";
		} else if (ShowEduAct.CATEGORY_LEARNING_METHOD.equals(id)) {
			return "学习方法";
		} else if (ShowEduAct.CATEGORY_MENTAL_HEALTH.equals(id)) {
			return "心理健康";
		}
		return "";
	}
}

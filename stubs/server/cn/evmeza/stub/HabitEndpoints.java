// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (好习惯), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

import static cn.evmeza.stub.Endpoints.commentJson;
import static cn.evmeza.stub.Endpoints.count;
import static cn.evmeza.stub.Endpoints.face;
import static cn.evmeza.stub.Endpoints.intField;
import static cn.evmeza.stub.Endpoints.page;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import cn.evmeza.stub.SchoolServer.ApiError;

/**
 * 表：habit_cates（分类，id "hot" 为热门）、habits（习惯 id、habit_name、cate）、habit_insists（坚持：id、uid、
 * habit_id、org_id、begin_time）、habit_signins（签到：id、insist_id、uid、habit_id、org_id、content、pic、ctime、
 * source）、habit_likes（id、detail_id、uid、ctime）、habit_comments（id、detail_id、uid、content、
 * reply_comment_id、timestamp）。
 */
final class HabitEndpoints {

	private HabitEndpoints() {
	}

	static void register(SchoolServer s) {
		// 我的习惯：今天签到了几个、每个习惯的坚持天数和击败的百分比
		s.on("HabitApi/GetHabitByUid", (form, user) -> {
			int uid = user.get("id").getAsInt();
			JsonArray habits = new JsonArray();
			int signedToday = 0;
			for (JsonObject insist : rows(s, "habit_insists", r -> r.get("uid").getAsInt() == uid)) {
				JsonObject habit = s.find("habits", insist.get("habit_id").getAsInt());
				int days = signinDays(s, insist);
				boolean today = signedToday(s, insist);
				signedToday += today ? 1 : 0;
				List<JsonObject> others = rows(s, "habit_insists",
						r -> r.get("habit_id").equals(insist.get("habit_id")) && r.get("uid").getAsInt() != uid);
				int beaten = 0;
				for (JsonObject other : others) {
					beaten += signinDays(s, other) < days ? 1 : 0;
				}
				JsonObject h = new JsonObject();
				h.add("habit_id", habit.get("id"));
				h.add("habit_name", habit.get("habit_name"));
				h.add("habit_insist_id", insist.get("id"));
				h.add("begin_time", insist.get("begin_time"));
				h.addProperty("signin_days", days);
				h.addProperty("total_days", ChronoUnit.DAYS.between(day(insist.get("begin_time").getAsLong()), LocalDate.now()) + 1);
				h.addProperty("beat_percent", (others.isEmpty() ? 0 : beaten * 100 / others.size()) + "%");
				h.addProperty("is_signin", today ? 1 : 0);
				habits.add(h);
			}
			JsonObject result = new JsonObject();
			result.add("username", user.get("user_name"));
			result.addProperty("face", face(user));
			result.addProperty("habit_count", habits.size());
			result.addProperty("finish_habit_count", signedToday);
			result.add("habit", habits);
			return result;
		});
		s.on("HabitApi/GiveUpHabit", (form, user) -> {
			JsonObject insist = ownInsist(s, user, intField(form, "habit_insist_id"));
			s.table("habit_insists").remove(insist);
			return new JsonPrimitive(true);
		});
		// 签到：一个习惯一天一次
		s.on("HabitApi/SigninHabit", (form, user) -> {
			JsonObject insist = ownInsist(s, user, intField(form, "habit_insist_id"));
			if (form.getOrDefault("content", "").trim().isEmpty()) {
				throw new ApiError("00003", "签到内容为空");
			}
			if (signedToday(s, insist)) {
				throw new ApiError("00003", "今天已经签到过了");
			}
			JsonObject signin = new JsonObject();
			signin.addProperty("id", s.nextId("habit_signins"));
			signin.add("insist_id", insist.get("id"));
			signin.add("uid", user.get("id"));
			signin.add("habit_id", insist.get("habit_id"));
			signin.addProperty("org_id", intField(form, "orgid"));
			signin.addProperty("content", form.get("content"));
			signin.addProperty("pic", form.getOrDefault("pic", "[]"));
			signin.addProperty("ctime", System.currentTimeMillis() / 1000);
			signin.addProperty("source", 2);
			s.table("habit_signins").add(signin);
			return new JsonPrimitive(true);
		});
		// 签到动态：机构的、某习惯我自己的、某习惯别人的
		s.on("HabitApi/GetHabitDynamic", (form, user) -> signins(s, form, user,
				r -> r.get("org_id").getAsInt() == intField(form, "orgid")));
		s.on("HabitApi/GetMyHabitDynamic", (form, user) -> signins(s, form, user,
				r -> r.get("habit_id").getAsInt() == intField(form, "habit_id") && r.get("uid").equals(user.get("id"))));
		s.on("HabitApi/GetHabitDynamicWithoutMe", (form, user) -> signins(s, form, user,
				r -> r.get("habit_id").getAsInt() == intField(form, "habit_id") && !r.get("uid").equals(user.get("id"))));
		s.on("HabitApi/LikeHabitDynamic", (form, user) -> like(s, form, user, true));
		s.on("HabitApi/UnLikeHabitDynamic", (form, user) -> like(s, form, user, false));
		// 赞过的人，新的在前，max_id 为上一页最后一条的 id
		s.on("HabitApi/GetLikes", (form, user) -> {
			JsonArray list = new JsonArray();
			for (JsonObject l : page(rows(s, "habit_likes", r -> r.get("detail_id").getAsInt() == detailId(form)), form)) {
				JsonObject u = s.user(l.get("uid").getAsInt());
				JsonObject j = new JsonObject();
				j.add("id", l.get("id"));
				j.add("uid", l.get("uid"));
				j.add("uname", u.get("user_name"));
				j.addProperty("uface", face(u));
				j.add("ctime", l.get("ctime"));
				list.add(j);
			}
			return list;
		});
		s.on("HabitApi/GetComments", (form, user) -> {
			signin(s, detailId(form));
			JsonArray list = new JsonArray();
			for (JsonObject c : page(rows(s, "habit_comments", r -> r.get("detail_id").getAsInt() == detailId(form)), form)) {
				list.add(commentJson(s, c));
			}
			return list;
		});
		s.on("HabitApi/CommentHabitDynamic", (form, user) -> {
			signin(s, detailId(form));
			String content = form.getOrDefault("comment_content", "").trim();
			if (content.isEmpty()) {
				throw new ApiError("00003", "评论内容为空");
			}
			JsonObject c = new JsonObject();
			c.addProperty("id", s.nextId("habit_comments"));
			c.addProperty("detail_id", detailId(form));
			c.add("uid", user.get("id"));
			c.addProperty("content", content);
			c.addProperty("reply_comment_id", intField(form, "reply_comment_id"));
			c.addProperty("timestamp", System.currentTimeMillis() / 1000);
			s.table("habit_comments").add(c);
			JsonObject result = new JsonObject();
			result.add("comment", commentJson(s, c));
			return result;
		});
		s.on("HabitApi/DeleteHabitDynamicComment", (form, user) -> {
			JsonObject c = s.find("habit_comments", intField(form, "id"));
			if (c == null || !c.get("uid").equals(user.get("id"))) {
				throw new ApiError("00003", "评论不存在");
			}
			s.table("habit_comments").remove(c);
			return new JsonPrimitive(true);
		});
		// 发现：分类和第一个分类的第一页
		s.on("HabitApi/GetHabitFindInfoInit", (form, user) -> {
			JsonObject result = new JsonObject();
			JsonArray cates = s.table("habit_cates");
			result.add("cateList", cates);
			result.add("data", cates.size() == 0 ? new JsonArray()
					: findList(s, user, cates.get(0).getAsJsonObject().get("id").getAsString(), form));
			return result;
		});
		s.on("HabitApi/GetHabitFindInfo", (form, user) -> {
			JsonObject result = new JsonObject();
			result.add("data", findList(s, user, form.get("habit_cate"), form));
			return result;
		});
		// 坚持某习惯的人，坚持天数多的在前，按 page 翻页
		s.on("HabitApi/GetHabitInfo", (form, user) -> {
			habit(s, intField(form, "habit_id"));
			List<JsonObject> insists = rows(s, "habit_insists", r -> r.get("habit_id").getAsInt() == intField(form, "habit_id"));
			insists.sort((a, b) -> signinDays(s, b) - signinDays(s, a));
			JsonArray data = new JsonArray();
			for (JsonObject insist : pageNo(insists, form)) {
				JsonObject u = s.user(insist.get("uid").getAsInt());
				JsonObject org = s.find("orgs", insist.get("org_id").getAsInt());
				JsonObject j = new JsonObject();
				j.add("uid", u.get("id"));
				j.add("username", u.get("user_name"));
				j.add("orgname", org.get("short_name"));
				j.add("schoolname", org.get("school_name"));
				j.addProperty("signin_days", signinDays(s, insist));
				data.add(j);
			}
			JsonObject result = new JsonObject();
			result.add("data", data);
			return result;
		});
		s.on("HabitApi/JoinHabit", (form, user) -> {
			JsonObject habit = habit(s, intField(form, "habit_id"));
			if (!rows(s, "habit_insists", r -> r.get("habit_id").equals(habit.get("id")) && r.get("uid").equals(user.get("id"))).isEmpty()) {
				throw new ApiError("00003", "已经加入了这个习惯");
			}
			JsonObject insist = new JsonObject();
			insist.addProperty("id", s.nextId("habit_insists"));
			insist.add("uid", user.get("id"));
			insist.add("habit_id", habit.get("id"));
			insist.addProperty("org_id", intField(form, "orgid"));
			insist.addProperty("begin_time", System.currentTimeMillis() / 1000);
			s.table("habit_insists").add(insist);
			return new JsonPrimitive(true);
		});
	}

	static List<JsonObject> rows(SchoolServer s, String table, Predicate<JsonObject> filter) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.table(table)) {
			if (filter.test(e.getAsJsonObject())) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	static LocalDate day(long seconds) {
		return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	static int detailId(Map<String, String> form) {
		return intField(form, "habit_insist_detail_id");
	}

	static int signinDays(SchoolServer s, JsonObject insist) {
		return rows(s, "habit_signins", r -> r.get("insist_id").equals(insist.get("id"))).size();
	}

	static boolean signedToday(SchoolServer s, JsonObject insist) {
		return !rows(s, "habit_signins", r -> r.get("insist_id").equals(insist.get("id"))
				&& day(r.get("ctime").getAsLong()).equals(LocalDate.now())).isEmpty();
	}

	static JsonObject habit(SchoolServer s, int id) {
		JsonObject habit = s.find("habits", id);
		if (habit == null) {
			throw new ApiError("00003", "习惯不存在");
		}
		return habit;
	}

	/** 当前用户的一个坚持，别人的或不存在时拒绝 */
	static JsonObject ownInsist(SchoolServer s, JsonObject user, int id) {
		JsonObject insist = s.find("habit_insists", id);
		if (insist == null || !insist.get("uid").equals(user.get("id"))) {
			throw new ApiError("00003", "没有加入这个习惯");
		}
		return insist;
	}

	static JsonObject signin(SchoolServer s, int id) {
		JsonObject signin = s.find("habit_signins", id);
		if (signin == null) {
			throw new ApiError("00022", "签到已被删除");
		}
		return signin;
	}

	/** 第 page 页（从 1 起），每页 count 条 */
	static List<JsonObject> pageNo(List<JsonObject> rows, Map<String, String> form) {
		int from = Math.max(intField(form, "page") - 1, 0) * count(form);
		return rows.subList(Math.min(from, rows.size()), Math.min(from + count(form), rows.size()));
	}

	static JsonArray signins(SchoolServer s, Map<String, String> form, JsonObject viewer, Predicate<JsonObject> filter) {
		JsonArray list = new JsonArray();
		for (JsonObject r : page(rows(s, "habit_signins", filter), form)) {
			list.add(dynamicJson(s, r, viewer));
		}
		return list;
	}

	/** A sign-in as the app's HabitDynamic(JSONObject) reads it. */
	static JsonObject dynamicJson(SchoolServer s, JsonObject r, JsonObject viewer) {
		JsonObject author = s.user(r.get("uid").getAsInt());
		JsonObject org = s.find("orgs", r.get("org_id").getAsInt());
		int id = r.get("id").getAsInt();
		List<JsonObject> likes = rows(s, "habit_likes", l -> l.get("detail_id").getAsInt() == id);
		JsonObject d = new JsonObject();
		d.add("id", r.get("id"));
		d.add("uid", r.get("uid"));
		d.add("orgid", r.get("org_id"));
		d.add("ctime", r.get("ctime"));
		d.add("content", r.get("content"));
		d.addProperty("insist_how_day", rows(s, "habit_signins",
				o -> o.get("insist_id").equals(r.get("insist_id")) && o.get("id").getAsInt() <= id).size());
		d.add("habit_name", s.find("habits", r.get("habit_id").getAsInt()).get("habit_name"));
		if (org != null) {
			d.add("orgname", org.get("short_name"));
			d.add("scho_id", org.get("school_id"));
			d.add("schoolname", org.get("school_name"));
		}
		d.add("source", r.get("source"));
		d.add("type_data", r.get("pic"));
		d.addProperty("comment_count", rows(s, "habit_comments", c -> c.get("detail_id").getAsInt() == id).size());
		d.addProperty("praise_count", likes.size());
		d.addProperty("face", face(author));
		d.add("username", author.get("user_name"));
		boolean liked = false;
		for (JsonObject l : likes) {
			liked |= l.get("uid").equals(viewer.get("id"));
		}
		d.addProperty("haslike", liked ? 1 : 0);
		return d;
	}

	/** 赞 / 取消赞，返回赞数 */
	static JsonElement like(SchoolServer s, Map<String, String> form, JsonObject user, boolean like) {
		int id = signin(s, detailId(form)).get("id").getAsInt();
		List<JsonObject> mine = rows(s, "habit_likes", l -> l.get("detail_id").getAsInt() == id && l.get("uid").equals(user.get("id")));
		for (JsonObject l : mine) {
			s.table("habit_likes").remove(l);
		}
		if (like) {
			JsonObject l = new JsonObject();
			l.addProperty("id", s.nextId("habit_likes"));
			l.addProperty("detail_id", id);
			l.add("uid", user.get("id"));
			l.addProperty("ctime", System.currentTimeMillis() / 1000);
			s.table("habit_likes").add(l);
		}
		return new JsonPrimitive(rows(s, "habit_likes", l -> l.get("detail_id").getAsInt() == id).size());
	}
	/** 发现页一个分类的习惯：热门为坚持人数最多的一页，其他按 page 翻页 */
	static JsonArray findList(SchoolServer s, JsonObject user, String cate, Map<String, String> form) {
		List<JsonObject> habits = rows(s, "habits", h -> "hot".equals(cate) || h.get("cate").getAsString().equals(cate));
		List<JsonObject> shown;
		if ("hot".equals(cate)) {
			habits.sort((a, b) -> insistCount(s, b) - insistCount(s, a));
			shown = habits.subList(0, Math.min(count(form), habits.size()));
		} else {
			shown = pageNo(habits, form);
		}
		JsonArray list = new JsonArray();
		for (JsonObject h : shown) {
			JsonObject j = new JsonObject();
			j.add("habit_id", h.get("id"));
			j.add("habit_name", h.get("habit_name"));
			j.addProperty("insist_count", insistCount(s, h));
			j.addProperty("hasinsist", rows(s, "habit_insists",
					r -> r.get("habit_id").equals(h.get("id")) && r.get("uid").equals(user.get("id"))).isEmpty() ? 0 : 1);
			list.add(j);
		}
		return list;
	}

	static int insistCount(SchoolServer s, JsonObject habit) {
		return rows(s, "habit_insists", r -> r.get("habit_id").equals(habit.get("id"))).size();
	}
}

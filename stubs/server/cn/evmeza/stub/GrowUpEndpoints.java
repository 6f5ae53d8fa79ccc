// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (成长记录与相册), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

import static cn.evmeza.stub.Endpoints.intField;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.evmeza.stub.SchoolServer.ApiError;

final class GrowUpEndpoints {

	private GrowUpEndpoints() {
	}

	/** 成长记录一页的条数 */
	private static final int PAGE = 10;

	static void register(SchoolServer s) {
		// 班级成长动态：机构的成长记录，id 大的在前；since_id / max_id 翻页
		s.on("CareApi/GetCareInfoDynamic", (form, user) -> {
			JsonArray list = new JsonArray();
			for (JsonObject c : Endpoints.page(cares(s, intField(form, "orgid"), 0), form)) {
				list.add(careJson(s, c, user));
			}
			return list;
		});
		s.on("CareApi/LikeCareDynamic", (form, user) -> like(s, form, user, true));
		s.on("CareApi/UnLikeCareDynamic", (form, user) -> like(s, form, user, false));
		// 赞过的人，新的在前；max_id 为已显示的最后一条赞的 id
		s.on("CareApi/GetLikes", (form, user) -> {
			List<JsonObject> likes = new ArrayList<>();
			for (JsonElement e : care(s, intField(form, "care_id")).getAsJsonArray("likes")) {
				JsonObject l = e.getAsJsonObject();
				if (intField(form, "max_id") <= 0 || l.get("id").getAsInt() < intField(form, "max_id")) {
					likes.add(0, l);
				}
			}
			JsonArray list = new JsonArray();
			for (JsonObject l : likes.subList(0, Math.min(intField(form, "count"), likes.size()))) {
				JsonObject u = s.user(l.get("uid").getAsInt());
				JsonObject j = l.deepCopy();
				j.add("uname", u.get("user_name"));
				j.addProperty("uface", Endpoints.face(u));
				list.add(j);
			}
			return list;
		});
		s.on("CareApi/CommentCareDynamic", (form, user) -> {
			JsonObject care = care(s, intField(form, "care_id"));
			String content = form.get("comment_content") == null ? "" : form.get("comment_content").trim();
			if (content.isEmpty()) {
				throw new ApiError("00003", "comment is empty");
			}
			JsonObject c = new JsonObject();
			c.addProperty("id", nextIn(care.getAsJsonArray("comments")));
			c.add("uid", user.get("id"));
			c.add("uname", user.get("user_name"));
			c.addProperty("content", content);
			c.addProperty("reply_comment_id", intField(form, "reply_comment_id"));
			c.addProperty("timestamp", System.currentTimeMillis() / 1000);
			care.getAsJsonArray("comments").add(c);
			JsonObject reply = new JsonObject();
			reply.add("comment", c);
			return reply;
		});
		// 成长树：有记录的月份（新的在前）、最新一个月的记录和成长值
		s.on("CareApi/GetInitCareInfoList", (form, user) -> {
			int student = intField(form, "studentid");
			List<JsonObject> cares = cares(s, intField(form, "orgid"), student);
			Map<String, JsonObject> months = new LinkedHashMap<>();
			for (JsonObject c : cares) {
				months.putIfAbsent(month(c), c);
			}
			JsonArray dates = new JsonArray();
			for (Map.Entry<String, JsonObject> m : months.entrySet()) {
				JsonObject d = new JsonObject();
				d.add("timestamp", m.getValue().get("timestamp"));
				d.addProperty("date", m.getKey());
				dates.add(d);
			}
			String first = months.isEmpty() ? "" : months.keySet().iterator().next();
			JsonObject info = monthPage(s, cares, first, false, 0, 0, user);
			info.add("dates", dates);
			return info;
		});
		// 一个月的记录；带 since_id / max_id 时翻页
		s.on("CareApi/GetCareInfoList", (form, user) -> {
			String month = String.format("%04d-%02d", intField(form, "year"), intField(form, "month"));
			return monthPage(s, cares(s, intField(form, "orgid"), intField(form, "studentid")), month,
					form.containsKey("max_id"), intField(form, "since_id"), intField(form, "max_id"), user);
		});
		// 删除自己发的记录
		s.on("CareApi/DeleteCareRefresh", (form, user) -> {
			JsonObject care = care(s, intField(form, "id"));
			if (!care.get("uid").equals(user.get("id"))) {
				throw new ApiError("00003", "not your care");
			}
			s.table("cares").remove(care);
			return new JsonPrimitive(true);
		});
		// 班级成长值排行：前三名和自己的孩子
		s.on("CareApi/GetCareValueParent", (form, user) -> {
			List<JsonObject> students = new ArrayList<>();
			for (JsonElement e : s.table("students")) {
				if (e.getAsJsonObject().get("org_id").getAsInt() == intField(form, "orgid")) {
					students.add(studentValue(s, e.getAsJsonObject()));
				}
			}
			students.sort((a, b) -> b.get("compare_value").getAsInt() - a.get("compare_value").getAsInt());
			JsonObject rank = new JsonObject();
			String[] keys = { "first", "second", "third" };
			for (int i = 0; i < keys.length && i < students.size(); i++) {
				rank.add(keys[i], students.get(i));
			}
			JsonObject self = s.find("students", intField(form, "studentid"));
			if (self != null) {
				rank.add("self", studentValue(s, self));
			}
			return rank;
		});
		// 发布成长记录：附件为 pic、voice、video 三个 json 数组
		s.on("CareApi/PublishCare", (form, user) -> {
			JsonArray typeData = Endpoints.typeData(form, "pic", "voice", "video");
			String content = form.get("content") == null ? "" : form.get("content").trim();
			if (content.isEmpty() && typeData.size() == 0) {
				throw new ApiError("00003", "care is empty");
			}
			int orgId = Integer.parseInt(form.get("company_id"));
			Endpoints.org(s, orgId);
			JsonObject c = new JsonObject();
			c.addProperty("id", s.nextId("cares"));
			c.addProperty("org_id", orgId);
			c.addProperty("student_id", intField(form, "receiver"));
			c.add("uid", user.get("id"));
			c.addProperty("growup_type", "T".equals(user.get("usertype").getAsString()) ? "teacher" : "parent");
			c.addProperty("content", content);
			c.addProperty("timestamp", System.currentTimeMillis() / 1000);
			c.add("type_data", typeData);
			c.addProperty("care_cate", form.get("care_cate") == null ? "" : form.get("care_cate"));
			c.add("likes", new JsonArray());
			c.add("comments", new JsonArray());
			s.table("cares").add(c);
			JsonObject info = values(s, c.get("student_id").getAsInt());
			info.add("care", careJson(s, c, user));
			return info;
		});
		// 发布提示：机构里今天还没有成长记录时提示班主任
		s.on("CareApi/GetNotPublishPrompt", (form, user) -> {
			JsonArray list = new JsonArray();
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			boolean published = false;
			for (JsonObject c : cares(s, intField(form, "orgid"), 0)) {
				published |= today.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(c.get("timestamp").getAsLong() * 1000)));
			}
			if (!published) {
				list.add(Endpoints.org(s, intField(form, "orgid")).get("short_name").getAsString() + "今天还没有成长记录");
			}
			return list;
		});
		// 校园活动视频：机构的 vods
		s.on("CareVodListApi/GetVodList", (form, user) -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : s.table("vods")) {
				if (e.getAsJsonObject().get("org_id").getAsInt() == intField(form, "orgid")) {
					list.add(e);
				}
			}
			return list;
		});
		registerAlbum(s);
	}

	/** 成长相册：列表、模板、创建保存、购买和分享 */
	static void registerAlbum(SchoolServer s) {
		s.on("CareAlbumApi/GetCareAlbumByUid", (form, user) -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : s.table("albums")) {
				JsonObject a = e.getAsJsonObject();
				if (a.get("uid").equals(user.get("id")) && a.get("org_id").getAsInt() == intField(form, "orgid")) {
					list.add(a);
				}
			}
			return list;
		});
		s.on("CareAlbumApi/GetCareAlbumByAlbumId", (form, user) -> album(s, intField(form, "albumId"), user));
		s.on("CareAlbumApi/GetAlbumTemplate", (form, user) -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : s.table("album_templates")) {
				JsonObject t = e.getAsJsonObject().deepCopy();
				t.addProperty("is_pay", bought(s, user, t.get("id").getAsInt()) ? 1 : 0);
				list.add(t);
			}
			return list;
		});
		s.on("CareAlbumApi/CreateCareAlbum", (form, user) -> {
			JsonObject a = new JsonObject();
			JsonObject refused = fillAlbum(s, form, user, a);
			if (refused != null) {
				return refused;
			}
			a.addProperty("id", s.nextId("albums"));
			a.add("uid", user.get("id"));
			a.addProperty("album_type", intField(form, "album_type"));
			s.table("albums").add(a);
			return ok(a.get("id"));
		});
		s.on("CareAlbumApi/SaveCareAlbum", (form, user) -> {
			JsonObject a = album(s, intField(form, "albumId"), user);
			JsonObject refused = fillAlbum(s, form, user, a.deepCopy());
			if (refused != null) {
				return refused;
			}
			fillAlbum(s, form, user, a);
			return ok(a.get("id"));
		});
		// 支付地址：记一笔未支付的订单，支付页由 /pay/album 提供
		s.on("CareAlbumApi/GetPayUrl", (form, user) -> {
			JsonObject t = s.find("album_templates", intField(form, "template_id"));
			if (t == null || t.get("price").getAsInt() <= 0) {
				return errcode(2001, "");
			}
			if (!user.has("pay_account") || !user.get("pay_account").getAsString().equals(form.get("accountcode"))) {
				return errcode(2003, "");
			}
			JsonObject order = new JsonObject();
			order.addProperty("id", s.nextId("album_orders"));
			order.add("uid", user.get("id"));
			order.add("template_id", t.get("id"));
			order.add("price", t.get("price"));
			order.addProperty("status", "unpaid");
			s.table("album_orders").add(order);
			return ok(new JsonPrimitive(s.url() + "/pay/album?order=" + order.get("id").getAsInt()));
		});
		// 免费或已购买的模板可以分享（1），否则 0
		s.on("CareAlbumApi/CheckIsCanShare", (form, user) -> {
			JsonObject t = s.find("album_templates", intField(form, "template_id"));
			boolean free = t != null && t.get("price").getAsInt() == 0;
			return new JsonPrimitive(free || bought(s, user, intField(form, "template_id")) ? 1 : 0);
		});
	}

	/** 网页：相册播放页 /mobile/index.php（AppConfig.ALBUM_URL）和支付页 /pay/album */
	static void servePages(SchoolServer s, HttpServer http) {
		http.createContext("/mobile/index.php", ex -> sendHtml(ex, s, () -> albumPage(s, ex.getRequestURI().getQuery())));
		http.createContext("/pay/album", ex -> sendHtml(ex, s, () -> payPage(s, ex.getRequestURI().getQuery())));
	}

	private static void sendHtml(HttpExchange ex, SchoolServer s, Supplier<String> page) throws IOException {
		String html;
		synchronized (s) {
			html = page.get();
		}
		SchoolServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** 相册播放页（AppConfig.ALBUM_URL）：?s=/Album/index/albumid/<id> 或 /Album/index/cares/<ids>/... */
	static String albumPage(SchoolServer s, String query) {
		String path = query == null ? "" : query.replaceFirst("^s=", "");
		String[] parts = path.split("/");
		Map<String, String> args = new LinkedHashMap<>();
		for (int i = 3; i + 1 < parts.length; i += 2) {
			args.put(parts[i], parts[i + 1]);
		}
		String title;
		String careIds;
		if (args.containsKey("albumid")) {
			JsonObject a = s.find("albums", Integer.parseInt(args.get("albumid")));
			if (a == null) {
				return "<html><body>相册不存在</body></html>";
			}
			title = a.get("name").getAsString();
			careIds = a.get("care_ids").getAsString();
		} else {
			title = "预览";
			careIds = args.getOrDefault("cares", "");
		}
		StringBuilder page = new StringBuilder("<html><head><title>").append(title)
				.append("</title><script>function playMuisc(){}</script></head><body><h1>").append(title).append("</h1>");
		for (String id : careIds.split(",")) {
			JsonObject c = id.trim().isEmpty() ? null : s.find("cares", Integer.parseInt(id.trim()));
			if (c != null) {
				page.append("<p>").append(c.get("content").getAsString()).append("</p>");
			}
		}
		return page.append("</body></html>").toString();
	}

	/** 支付页：订单的金额和状态；支付在这里做不了，订单一直未支付 */
	static String payPage(SchoolServer s, String query) {
		JsonObject order = query == null ? null : s.find("album_orders", Integer.parseInt(query.replaceFirst("^order=", "")));
		if (order == null) {
			return "<html><body>订单不存在</body></html>";
		}
		return "<html><body>模板 " + order.get("template_id").getAsInt() + "：" + order.get("price").getAsInt()
				+ " 学豆，" + ("paid".equals(order.get("status").getAsString()) ? "已支付" : "未支付") + "</body></html>";
	}

	/** 相册的各项；有误时返回 {errcode, result} */
	private static JsonObject fillAlbum(SchoolServer s, Map<String, String> form, JsonObject user, JsonObject a) {
		String name = form.get("name") == null ? "" : form.get("name").trim();
		String wish = form.get("wish_word") == null ? "" : form.get("wish_word").trim();
		if (name.isEmpty() || wish.isEmpty()) {
			return errcode(3001, "相册名和寄语不能为空");
		}
		JsonObject t = s.find("album_templates", intField(form, "template_id"));
		if (t == null) {
			return errcode(3002, "模板不存在");
		}
		if (t.get("price").getAsInt() > 0 && !bought(s, user, t.get("id").getAsInt())) {
			return errcode(3004, "模板尚未购买");
		}
		String[] ids = form.get("care_ids") == null ? new String[0] : form.get("care_ids").split(",");
		if (ids.length == 0 || ids.length > 20) {
			return errcode(3005, "请选择1到20条成长记录");
		}
		for (String id : ids) {
			JsonObject c = s.find("cares", Integer.parseInt(id.trim()));
			if (c == null || c.get("student_id").getAsInt() != intField(form, "student_id")) {
				return errcode(3006, "成长记录不存在");
			}
		}
		a.addProperty("name", name);
		a.addProperty("wish_word", wish);
		a.add("template_id", t.get("id"));
		a.addProperty("care_ids", form.get("care_ids"));
		a.addProperty("cover", form.get("cover") == null ? "" : form.get("cover"));
		a.addProperty("org_id", intField(form, "orgid"));
		a.addProperty("student_id", intField(form, "student_id"));
		return null;
	}

	private static JsonObject album(SchoolServer s, int id, JsonObject user) {
		JsonObject a = s.find("albums", id);
		if (a == null || !a.get("uid").equals(user.get("id"))) {
			throw new ApiError("00003", "album does not exist");
		}
		return a;
	}

	/** 用户买下了模板：album_orders 里有一笔已支付（paid）的订单 */
	private static boolean bought(SchoolServer s, JsonObject user, int templateId) {
		for (JsonElement e : s.table("album_orders")) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("uid").equals(user.get("id")) && o.get("template_id").getAsInt() == templateId
					&& "paid".equals(o.get("status").getAsString())) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject ok(JsonElement result) {
		JsonObject reply = new JsonObject();
		reply.addProperty("errcode", 0);
		reply.add("result", result);
		return reply;
	}

	private static JsonObject errcode(int code, String msg) {
		JsonObject reply = new JsonObject();
		reply.addProperty("errcode", code);
		reply.addProperty("result", msg);
		return reply;
	}

	/** 赞 / 取消赞，返回赞的人数 */
	private static JsonElement like(SchoolServer s, Map<String, String> form, JsonObject user, boolean like) {
		JsonArray likes = care(s, intField(form, "care_id")).getAsJsonArray("likes");
		JsonObject mine = null;
		for (JsonElement e : likes) {
			if (e.getAsJsonObject().get("uid").equals(user.get("id"))) {
				mine = e.getAsJsonObject();
			}
		}
		if (like && mine == null) {
			JsonObject l = new JsonObject();
			l.addProperty("id", nextIn(likes));
			l.add("uid", user.get("id"));
			l.addProperty("ctime", System.currentTimeMillis() / 1000);
			likes.add(l);
		} else if (!like && mine != null) {
			likes.remove(mine);
		}
		return new JsonPrimitive(likes.size());
	}

	private static int nextIn(JsonArray items) {
		int max = 0;
		for (JsonElement e : items) {
			max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
		}
		return max + 1;
	}

	private static JsonObject care(SchoolServer s, int id) {
		JsonObject c = s.find("cares", id);
		if (c == null) {
			throw new ApiError("00003", "care does not exist");
		}
		return c;
	}

	/** 机构的成长记录（studentId 为 0 时不分学生），id 大的在前 */
	private static List<JsonObject> cares(SchoolServer s, int orgId, int studentId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.table("cares")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("org_id").getAsInt() == orgId && (studentId == 0 || c.get("student_id").getAsInt() == studentId)) {
				list.add(c);
			}
		}
		list.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
		return list;
	}

	private static String month(JsonObject c) {
		return new SimpleDateFormat("yyyy-MM").format(new Date(c.get("timestamp").getAsLong() * 1000));
	}

	/** 一个月的记录（分老师、家长；paged 时一页 PAGE 条）和学生的成长值 */
	private static JsonObject monthPage(SchoolServer s, List<JsonObject> cares, String month, boolean paged, int since,
			int max, JsonObject user) {
		JsonArray teachers = new JsonArray();
		JsonArray parents = new JsonArray();
		int n = 0;
		for (JsonObject c : cares) {
			int id = c.get("id").getAsInt();
			if ((!paged || n < PAGE) && month.equals(month(c)) && id > since && (max <= 0 || id < max)) {
				("teacher".equals(c.get("growup_type").getAsString()) ? teachers : parents).add(careJson(s, c, user));
				n++;
			}
		}
		JsonObject info = values(s, cares.isEmpty() ? 0 : cares.get(0).get("student_id").getAsInt());
		info.add("teachers", teachers);
		info.add("parents", parents);
		return info;
	}

	/** 学生的成长值：家长值、教师值为两方的记录数，刻度最多 4 */
	private static JsonObject values(SchoolServer s, int studentId) {
		int parents = 0, teachers = 0;
		for (JsonElement e : s.table("cares")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("student_id").getAsInt() == studentId) {
				if ("teacher".equals(c.get("growup_type").getAsString())) {
					teachers++;
				} else {
					parents++;
				}
			}
		}
		JsonObject v = new JsonObject();
		v.addProperty("compare_value", parents + teachers);
		v.addProperty("parents_value", parents);
		v.addProperty("teacher_value", teachers);
		v.addProperty("parents_scale_value", Math.min(4, parents));
		v.addProperty("teacher_scale_value", Math.min(4, teachers));
		v.addProperty("max_compare_value", 100);
		return v;
	}

	private static JsonObject studentValue(SchoolServer s, JsonObject student) {
		JsonObject v = values(s, student.get("id").getAsInt());
		v.add("student_id", student.get("id"));
		v.add("student_name", student.get("name"));
		v.addProperty("student_face", Endpoints.face(student));
		return v;
	}

	/** 一条记录，按 app 的 Care / CareDynamicInfo 读取的样子；ctime 为月份，同月的记录一组 */
	private static JsonObject careJson(SchoolServer s, JsonObject c, JsonObject viewer) {
		JsonObject author = s.user(c.get("uid").getAsInt());
		JsonObject j = new JsonObject();
		j.add("id", c.get("id"));
		j.add("care_id", c.get("id"));
		j.add("uid", c.get("uid"));
		j.add("uname", author.get("user_name"));
		j.addProperty("face", Endpoints.face(author));
		j.add("content", c.get("content"));
		j.addProperty("ctime", month(c));
		j.add("timestamp", c.get("timestamp"));
		j.add("growup_type", c.get("growup_type"));
		j.add("receiver", c.get("student_id"));
		j.add("type_data", c.get("type_data"));
		j.addProperty("comment", c.getAsJsonArray("comments").size());
		j.addProperty("like_count", c.getAsJsonArray("likes").size());
		boolean liked = false;
		for (JsonElement e : c.getAsJsonArray("likes")) {
			liked |= e.getAsJsonObject().get("uid").equals(viewer.get("id"));
		}
		j.addProperty("haslike", liked ? 1 : 0);
		return j;
	}
}

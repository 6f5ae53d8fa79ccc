// Stand-in for the school platform's HTTP API: the endpoints the app's jobs call, each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cn.evmeza.stub.SchoolServer.ApiError;

final class Endpoints {

	private Endpoints() {
	}

	static void register(SchoolServer s) {
		// 认证：手机号 + md5(密码)
		s.on("Oauth2/access_token", (form, none) -> {
			JsonObject user = byMobile(s, form.get("username"));
			if (user == null) {
				throw new ApiError("00001", "account does not exist");
			}
			if (!SchoolServer.md5(user.get("password").getAsString()).equals(form.get("password"))) {
				throw new ApiError("00002", "wrong password");
			}
			JsonObject token = new JsonObject();
			token.addProperty("access_token", s.issueToken(user.get("id").getAsInt()));
			token.addProperty("expires_in", 3600);
			token.addProperty("token_type", "bearer");
			return token;
		});
		s.on("UserApi/user_info", (form, user) -> userJson(s, user));
		// 消息体图片剪切的尺寸，数字文本
		s.on("UserApi/getInitConfig", (form, user) -> new JsonPrimitive(s.state.get("image_size").getAsString()));
		s.on("UserApi/detail", (form, user) -> detail(s, form, user));
		s.on("UserApi/detail_new", (form, user) -> detail(s, form, user));
		s.on("UserApi/GetMessOnOff", (form, user) -> messOnOff(user));
		s.on("UserApi/SetMessOnOff", (form, user) -> {
			String type = form.get("type");
			if (!messOnOff(user).has(type) || intField(form, "uid") != user.get("id").getAsInt()) {
				throw new ApiError("00003", "invalid parameter");
			}
			messOnOff(user).addProperty(type, intField(form, "isOnOff") == 1 ? 1 : 0);
			return new JsonPrimitive(true);
		});
		// 轮询：当前用户各机构各类的未读数
		s.on("UserApi/countRoll", (form, user) -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : s.table("unread")) {
				JsonObject r = e.getAsJsonObject();
				if (r.get("uid").equals(user.get("id")) && r.get("unread_count").getAsInt() > 0) {
					JsonObject m = r.deepCopy();
					m.add("type", r.get("data_type"));
					JsonObject latest = null;
					for (JsonObject p : posts(s, r.get("org_id").getAsInt(), 0)) {
						if (SchoolServer.dataType(p.get("cateid").getAsInt()) == r.get("data_type").getAsInt()) {
							latest = p;
							break;
						}
					}
					if (latest != null) {
						m.add("content", latest.get("content"));
						m.add("ctime", latest.get("timestamp"));
					}
					list.add(m);
				}
			}
			return list;
		});
		// 轮询：机构四类中比 since_id1..4（本地最大 collect_id）新的条数
		s.on("UserApi/countNew", (form, user) -> {
			String[] keys = { "information", "notice", "homework", "activity" };
			JsonObject counts = new JsonObject();
			for (int cate = 1; cate <= 4; cate++) {
				int since = intField(form, "since_id" + cate), n = 0;
				for (JsonObject p : posts(s, intField(form, "company_id"), cate)) {
					n += p.get("id").getAsInt() > since ? 1 : 0;
				}
				counts.addProperty(keys[cate - 1], n);
			}
			counts.add("book_show", s.state.getAsJsonObject("school").get("book_show"));
			return counts;
		});
		s.on("UserApi/ClearNewMessageRecordNotReadCount", (form, user) -> {
			s.unreadRow(user.get("id").getAsInt(), intField(form, "orgid"), intField(form, "data_type"))
					.addProperty("unread_count", 0);
			return new JsonPrimitive(true);
		});
		s.on("SquareApi/detectNewVersion", (form, user) -> s.state.get("version"));
		s.on("OrganizationApi/getOrgList", (form, user) -> userJson(s, user).get("organizations"));
		// 通讯录：机构为根部门，下分教师、家长
		s.on("StatusesApi/getContacts", (form, user) -> {
			JsonObject org = org(s, intField(form, "company_id"));
			JsonObject root = dept(org.get("id").getAsInt(), org.get("name").getAsString(), 0);
			String[][] kinds = { { "T", "教师" }, { "P", "家长" } };
			for (int i = 0; i < kinds.length; i++) {
				JsonObject d = dept(org.get("id").getAsInt() * 10 + i + 1, kinds[i][1], org.get("id").getAsInt());
				for (JsonElement e : s.table("users")) {
					JsonObject u = e.getAsJsonObject();
					if (u.get("usertype").getAsString().equals(kinds[i][0]) && u.getAsJsonArray("org_ids").contains(org.get("id"))) {
						JsonObject emp = new JsonObject();
						emp.add("uid", u.get("id"));
						for (String key : new String[] { "user_name", "mobile", "sex", "usertype", "face", "email" }) {
							if (u.has(key)) {
								emp.add(key, u.get(key));
							}
						}
						d.getAsJsonArray("users").add(emp);
					}
				}
				root.getAsJsonArray("children").add(d);
			}
			return root;
		});
		// 机构某分类的微博，新的在前；since_id / max_id 按 collect_id 翻页，每页 count 条（缺省 10）
		s.on("StatusesApi/public_timeline_new", (form, user) -> {
			org(s, intField(form, "company_id"));
			int since = intField(form, "since_id"), max = intField(form, "max_id");
			int count = form.containsKey("count") ? intField(form, "count") : 10;
			JsonArray list = new JsonArray();
			for (JsonObject p : posts(s, intField(form, "company_id"), intField(form, "cateid"))) {
				int id = p.get("id").getAsInt();
				if (list.size() < count && id > since && (max <= 0 || id < max)) {
					list.add(weiboJson(s, p, user));
				}
			}
			return list;
		});
		s.on("StatusesApi/weibo_like", (form, user) -> like(s, form, user, true));
		s.on("StatusesApi/weibo_unlike", (form, user) -> like(s, form, user, false));
		// 发现页应用：a 本地/网页应用，t 第三方；带 usertype 的项只给该类用户
		s.on("FindApi/GetAppInfos", (form, user) -> {
			JsonObject apps = new JsonObject();
			for (Map.Entry<String, JsonElement> group : s.state.getAsJsonObject("find_apps").entrySet()) {
				JsonArray list = new JsonArray();
				for (JsonElement e : group.getValue().getAsJsonArray()) {
					JsonElement only = e.getAsJsonObject().get("usertype");
					if (only == null || only.getAsString().equals(user.get("usertype").getAsString())) {
						list.add(e);
					}
				}
				apps.add(group.getKey(), list);
			}
			return apps;
		});
		// 支付账号：没有绑定时为 null
		s.on("BillingApi/GetPayAccount", (form, user) -> {
			JsonObject u = byUsercode(s, form.get("usercode"));
			return u == null ? null : u.get("pay_account");
		});
	}

	static JsonObject byUsercode(SchoolServer s, String usercode) {
		for (JsonElement e : s.table("users")) {
			if (e.getAsJsonObject().get("usercode").getAsString().equals(usercode)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static JsonObject org(SchoolServer s, int id) {
		JsonObject org = s.find("orgs", id);
		if (org == null) {
			throw new ApiError("00003", "organization does not exist");
		}
		return org;
	}

	/** 用户详情：user_id 优先，其次 username（姓名或手机号），都没有时为当前用户 */
	static JsonObject detail(SchoolServer s, Map<String, String> form, JsonObject user) {
		JsonObject u = user;
		if (intField(form, "user_id") != 0) {
			u = s.user(intField(form, "user_id"));
		} else if (form.get("username") != null) {
			u = byMobile(s, form.get("username"));
			for (JsonElement e : s.table("users")) {
				if (u == null && e.getAsJsonObject().get("user_name").getAsString().equals(form.get("username"))) {
					u = e.getAsJsonObject();
				}
			}
		}
		if (u == null) {
			throw new ApiError("00001", "account does not exist");
		}
		JsonObject d = new JsonObject();
		d.add("user", userJson(s, u));
		d.add("MessOnOff", messOnOff(u));
		return d;
	}

	/** 用户的消息提醒开关，缺省都开（1） */
	static JsonObject messOnOff(JsonObject u) {
		if (!u.has("mess_on_off")) {
			JsonObject m = new JsonObject();
			for (String key : new String[] { "slmessonoff", "hmessonoff", "gumessonoff", "semessonoff" }) {
				m.addProperty(key, 1);
			}
			u.add("mess_on_off", m);
		}
		return u.getAsJsonObject("mess_on_off");
	}

	/** 机构的微博（cateId 为 0 时不分类），collect_id 大的在前 */
	static List<JsonObject> posts(SchoolServer s, int orgId, int cateId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.table("weibos")) {
			JsonObject p = e.getAsJsonObject();
			if (p.get("org_id").getAsInt() == orgId && (cateId == 0 || p.get("cateid").getAsInt() == cateId)) {
				list.add(p);
			}
		}
		list.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
		return list;
	}

	/** 赞 / 取消赞，返回赞的人数 */
	static JsonElement like(SchoolServer s, Map<String, String> form, JsonObject user, boolean like) {
		JsonObject p = s.find("weibos", intField(form, "id"));
		if (p == null) {
			throw new ApiError("00003", "weibo does not exist");
		}
		JsonArray likes = p.getAsJsonArray("likes");
		likes.remove(user.get("id"));
		if (like) {
			likes.add(user.get("id"));
		}
		return new JsonPrimitive(likes.size());
	}

	/** A post as the app's Weibo(JSONObject) reads it. */
	static JsonObject weiboJson(SchoolServer s, JsonObject p, JsonObject viewer) {
		JsonObject author = s.user(p.get("uid").getAsInt());
		long time = p.get("timestamp").getAsLong();
		JsonObject w = new JsonObject();
		w.add("weibo_id", p.get("id"));
		w.add("collect_id", p.get("id"));
		w.add("company_id", p.get("org_id"));
		w.addProperty("org_name", org(s, p.get("org_id").getAsInt()).get("name").getAsString());
		w.add("uid", p.get("uid"));
		w.add("uname", author.get("user_name"));
		w.addProperty("face", author.has("face") ? author.get("face").getAsString() : "");
		w.add("content", p.get("content"));
		w.addProperty("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000)));
		w.addProperty("timestamp", time);
		w.add("from", p.get("from"));
		w.add("cateid", p.get("cateid"));
		w.addProperty("data_type", SchoolServer.dataType(p.get("cateid").getAsInt()));
		w.addProperty("reltype", 0);
		w.addProperty("relevancy", 0);
		w.addProperty("transpond", 0);
		w.addProperty("transpond_id", 0);
		w.add("comment", p.get("comment"));
		w.addProperty("hascomment", 0);
		JsonArray likers = new JsonArray();
		for (JsonElement uid : p.getAsJsonArray("likes")) {
			JsonObject liker = new JsonObject();
			liker.add("uid", uid);
			liker.add("uname", s.user(uid.getAsInt()).get("user_name"));
			likers.add(liker);
		}
		w.add("like", likers);
		w.addProperty("haslike", p.getAsJsonArray("likes").contains(viewer.get("id")) ? 1 : 0);
		w.addProperty("favorited", 0);
		w.add("type_data", new JsonArray());
		return w;
	}

	static JsonObject dept(int id, String name, int parentId) {
		JsonObject d = new JsonObject();
		d.addProperty("dept_id", id);
		d.addProperty("dept_name", name);
		d.addProperty("parent_id", parentId);
		d.add("users", new JsonArray());
		d.add("children", new JsonArray());
		return d;
	}

	static JsonObject byMobile(SchoolServer s, String mobile) {
		for (JsonElement e : s.table("users")) {
			if (e.getAsJsonObject().get("mobile").getAsString().equals(mobile)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The user as the app's User model reads it. */
	static JsonObject userJson(SchoolServer s, JsonObject u) {
		JsonObject j = new JsonObject();
		for (String key : new String[] { "id", "usercode", "accountcode", "user_name", "face", "sex", "mobile",
				"email", "usertype", "default_org_id", "inited" }) {
			if (u.has(key)) {
				j.add(key, u.get(key));
			}
		}
		JsonArray orgs = new JsonArray();
		for (JsonElement id : u.getAsJsonArray("org_ids")) {
			orgs.add(s.find("orgs", id.getAsInt()));
		}
		j.add("organizations", orgs);
		if (u.has("student_id")) {
			JsonObject st = s.find("students", u.get("student_id").getAsInt());
			JsonObject student = new JsonObject();
			student.add("student_id", st.get("id"));
			student.add("student_name", st.get("name"));
			j.add("default_student", student);
		}
		return j;
	}

	static int intField(Map<String, String> form, String key) {
		String v = form.get(key);
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
	}
}

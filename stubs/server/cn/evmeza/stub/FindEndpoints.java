// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (发现：应用、空间、服务号、群组), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.evmeza.stub.SchoolServer.ApiError;

final class FindEndpoints {

	private FindEndpoints() {
	}

	static void register(SchoolServer s) {
		registerPages(s);
		registerServices(s);
		registerSharedSources(s);
		registerGroups(s);
		// 班级开通的网页应用，网页地址指向替身的网页
		s.on("AppApi/getAllWebApp", (form, user) -> {
			int orgId = Endpoints.org(s, Endpoints.intField(form, "company_id")).get("id").getAsInt();
			JsonArray apps = new JsonArray();
			for (JsonElement e : s.table("org_apps")) {
				if (e.getAsJsonObject().get("org_id").getAsInt() == orgId) {
					JsonObject app = e.getAsJsonObject().deepCopy();
					app.addProperty("url", s.pageAddress(app.get("url").getAsString()));
					apps.add(app);
				}
			}
			return apps;
		});
	}

	/** 群组（GroupApi）：列表、详情成员、群微博、申请加入；分享到群组和班级 */
	static void registerGroups(SchoolServer s) {
		// all=0 只列自己加入的；group_name 按名称包含；id 从大到小按 max_id 分页
		s.on("GroupApi/ReadGroupList", (form, user) -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : s.table("groups")) {
				JsonObject g = e.getAsJsonObject();
				if (g.get("company_id").getAsInt() == Endpoints.intField(form, "company_id")
						&& (Endpoints.intField(form, "all") == 1 || g.getAsJsonArray("members").contains(user.get("id")))
						&& g.get("name").getAsString().contains(form.getOrDefault("group_name", ""))) {
					list.add(g);
				}
			}
			JsonArray page = new JsonArray();
			for (JsonObject g : Endpoints.page(list, form)) {
				page.add(groupJson(s, g, user));
			}
			return page;
		});
		// 申请加入：已是成员时拒绝，否则记下申请等群主批准
		s.on("GroupApi/AddApply", (form, user) -> {
			JsonObject g = group(s, Endpoints.intField(form, "group_id"));
			if (g.getAsJsonArray("members").contains(user.get("id"))) {
				throw new ApiError("00005", "already a member");
			}
			g.getAsJsonArray("applies").remove(user.get("id"));
			g.getAsJsonArray("applies").add(user.get("id"));
			return new JsonPrimitive(true);
		});
		// 成员按用户 id 从大到小，max_id 分页
		s.on("GroupApi/GetGroupMembers", (form, user) -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement id : group(s, Endpoints.intField(form, "group_id")).getAsJsonArray("members")) {
				JsonObject u = s.user(id.getAsInt());
				JsonObject m = new JsonObject();
				m.add("id", u.get("id"));
				m.add("user_id", u.get("id"));
				m.add("user_name", u.get("user_name"));
				m.addProperty("user_face", Endpoints.face(u));
				m.add("sex", u.get("sex"));
				list.add(m);
			}
			JsonArray page = new JsonArray();
			Endpoints.page(list, form).forEach(page::add);
			return page;
		});
		s.on("GroupApi/GetGroupWeibo", (form, user) -> {
			int groupId = group(s, Endpoints.intField(form, "group_id")).get("id").getAsInt();
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : s.table("group_weibos")) {
				if (e.getAsJsonObject().get("group_id").getAsInt() == groupId) {
					list.add(e.getAsJsonObject());
				}
			}
			JsonArray page = new JsonArray();
			for (JsonObject p : Endpoints.page(list, form)) {
				page.add(Endpoints.weiboJson(s, p, user));
			}
			return page;
		});
		// 分享到群组：每个群里发一条带 reltype、relevancy 的微博（只能发到自己加入的群）
		s.on("GroupApi/share", (form, user) -> {
			for (String id : form.getOrDefault("group_ids", "").split(",")) {
				JsonObject g = group(s, Integer.parseInt(id));
				if (!g.getAsJsonArray("members").contains(user.get("id"))) {
					throw new ApiError("00006", "not a member of the group");
				}
				JsonObject p = sharedPost(s, user, user.get("default_org_id").getAsInt(), form);
				p.addProperty("id", s.nextId("group_weibos"));
				p.add("group_id", g.get("id"));
				s.table("group_weibos").add(p);
			}
			return new JsonPrimitive(true);
		});
		// 分享到班级：班级动态里发一条
		s.on("OrganizationApi/share", (form, user) -> {
			for (String id : form.getOrDefault("company_ids", "").split(",")) {
				int orgId = Endpoints.org(s, Integer.parseInt(id)).get("id").getAsInt();
				if (!user.getAsJsonArray("org_ids").contains(new JsonPrimitive(orgId))) {
					throw new ApiError("00006", "not a member of the organization");
				}
				int postId = s.addPost(orgId, 1, user.get("id").getAsInt(), form.get("content"));
				JsonObject p = s.find("weibos", postId);
				p.addProperty("reltype", Endpoints.intField(form, "reltype"));
				p.addProperty("relevancy", Endpoints.intField(form, "relevancy"));
			}
			return new JsonPrimitive(true);
		});
	}

	static JsonObject group(SchoolServer s, int id) {
		JsonObject g = s.find("groups", id);
		if (g == null) {
			throw new ApiError("00003", "group does not exist");
		}
		return g;
	}

	/** 群组：ctrl_state 0 表示已加入，1 未加入 */
	static JsonObject groupJson(SchoolServer s, JsonObject g, JsonObject user) {
		JsonObject creator = s.user(g.get("creator").getAsInt());
		JsonObject j = new JsonObject();
		j.add("group_id", g.get("id"));
		j.add("group_name", g.get("name"));
		j.add("logo", g.get("logo"));
		j.add("remark", g.get("remark"));
		j.add("creator", g.get("creator"));
		j.add("ctime", g.get("ctime"));
		j.add("bulletin", g.get("bulletin"));
		int weibos = 0;
		for (JsonElement e : s.table("group_weibos")) {
			weibos += e.getAsJsonObject().get("group_id").equals(g.get("id")) ? 1 : 0;
		}
		j.addProperty("weibo_count", weibos);
		j.addProperty("ctrl_state", g.getAsJsonArray("members").contains(user.get("id")) ? 0 : 1);
		j.addProperty("creator_face", Endpoints.face(creator));
		j.add("creator_name", creator.get("user_name"));
		j.addProperty("person_count", g.getAsJsonArray("members").size());
		return j;
	}

	/** 分享的微博：内容、reltype、relevancy 来自表单 */
	static JsonObject sharedPost(SchoolServer s, JsonObject user, int orgId, Map<String, String> form) {
		JsonObject p = new JsonObject();
		p.addProperty("org_id", orgId);
		p.addProperty("cateid", 1);
		p.add("uid", user.get("id"));
		p.addProperty("content", form.get("content"));
		p.addProperty("timestamp", System.currentTimeMillis() / 1000);
		p.addProperty("from", 2);
		p.add("likes", new JsonArray());
		p.addProperty("comment", 0);
		p.addProperty("reltype", Endpoints.intField(form, "reltype"));
		p.addProperty("relevancy", Endpoints.intField(form, "relevancy"));
		return p;
	}

	/** 分享到动态里的招聘、供应/需求、活动、政策的详情：{键: 详情, comments: 最新 count 条评论} */
	static void registerSharedSources(SchoolServer s) {
		s.on("LookPersonApi/getLookPersonInfo", (form, user) -> source(s, "recruitments", "lookperson", form, "lookperson_id"));
		// type：1 供应、2 需求
		s.on("SupplyDemandApi/getSupplyOrDemandInfo", (form, user) -> {
			JsonObject reply = source(s, "supply_demands", "supplyordemand", form, "supplyordemand_id");
			if (reply.getAsJsonObject("supplyordemand").get("type").getAsInt() != Endpoints.intField(form, "type")) {
				throw new ApiError("00003", "supply or demand does not exist");
			}
			return reply;
		});
		s.on("SquareApi/getActivityInfo", (form, user) -> source(s, "activities", "activity", form, "activity_id"));
		s.on("SquareApi/getPolicyInfo", (form, user) -> source(s, "policies", "policy", form, "policy_id"));
	}

	static JsonObject source(SchoolServer s, String table, String key, Map<String, String> form, String idField) {
		JsonObject item = s.find(table, Endpoints.intField(form, idField));
		if (item == null) {
			throw new ApiError("00003", key + " does not exist");
		}
		JsonObject reply = new JsonObject();
		JsonObject detail = item.deepCopy();
		detail.remove("comments");
		detail.addProperty("orgname", Endpoints.org(s, item.get("orgid").getAsInt()).get("name").getAsString());
		detail.addProperty("comment", item.has("comments") ? item.getAsJsonArray("comments").size() : 0);
		reply.add(key, detail);
		JsonArray comments = new JsonArray();
		if (item.has("comments")) {
			List<JsonObject> list = new ArrayList<>();
			item.getAsJsonArray("comments").forEach(c -> list.add(c.getAsJsonObject()));
			Endpoints.page(list, form).forEach(comments::add);
		}
		reply.add("comments", comments);
		return reply;
	}

	/** 服务号（ServiceApi）：列表、关注、消息 */
	static void registerServices(SchoolServer s) {
		// all=0 只列已关注的；all=1 列全部，strProvince/strCity 不为 0 时按地区；service_name 按名称包含；id 从大到小按 max_id 分页
		s.on("ServiceApi/ReadServiceList", (form, user) -> {
			int uid = user.get("id").getAsInt();
			int province = Endpoints.intField(form, "strProvince");
			int city = Endpoints.intField(form, "strCity");
			String name = form.getOrDefault("service_name", "");
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : s.table("services")) {
				JsonObject sv = e.getAsJsonObject();
				boolean follows = sv.getAsJsonArray("followers").contains(new JsonPrimitive(uid));
				if ((Endpoints.intField(form, "all") == 1 || follows)
						&& (province == 0 || sv.get("province").getAsInt() == province)
						&& (city == 0 || sv.get("city").getAsInt() == city)
						&& sv.get("name").getAsString().contains(name)) {
					list.add(sv);
				}
			}
			JsonArray page = new JsonArray();
			for (JsonObject sv : Endpoints.page(list, form)) {
				page.add(serving(sv, uid));
			}
			return page;
		});
		s.on("ServiceApi/DoFollow", (form, user) -> follow(s, form, user, true));
		s.on("ServiceApi/CancelFollow", (form, user) -> follow(s, form, user, false));
		// 服务号的消息，新的在前；没有 max_id 时为第一页
		s.on("ServiceApi/GetServiceMessage", (form, user) -> {
			int serviceId = service(s, Endpoints.intField(form, "service_id")).get("id").getAsInt();
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : s.table("service_messages")) {
				if (e.getAsJsonObject().get("service_id").getAsInt() == serviceId) {
					list.add(e.getAsJsonObject());
				}
			}
			JsonArray page = new JsonArray();
			Endpoints.page(list, form).forEach(page::add);
			return page;
		});
		// 给服务号发消息：存下，回复这一条
		s.on("ServiceApi/PublishInfo", (form, user) -> {
			int serviceId = service(s, Endpoints.intField(form, "service_id")).get("id").getAsInt();
			if (form.getOrDefault("content", "").trim().isEmpty()) {
				throw new ApiError("00002", "content is empty");
			}
			JsonObject m = new JsonObject();
			m.addProperty("id", s.nextId("service_messages"));
			m.addProperty("service_id", serviceId);
			m.add("uid", user.get("id"));
			m.add("uname", user.get("user_name"));
			m.addProperty("content", form.get("content"));
			m.addProperty("ctime", System.currentTimeMillis() / 1000);
			m.add("type_data", new JsonArray());
			s.table("service_messages").add(m);
			JsonArray reply = new JsonArray();
			reply.add(m);
			return reply;
		});
	}

	static JsonObject service(SchoolServer s, int id) {
		JsonObject sv = s.find("services", id);
		if (sv == null) {
			throw new ApiError("00003", "service does not exist");
		}
		return sv;
	}

	/** 服务号，带当前用户是否已关注 */
	static JsonObject serving(JsonObject sv, int uid) {
		JsonObject j = new JsonObject();
		for (String key : new String[] { "id", "orgid", "name", "logo", "description" }) {
			j.add(key, sv.get(key));
		}
		j.addProperty("is_follow", sv.getAsJsonArray("followers").contains(new JsonPrimitive(uid)) ? 1 : 0);
		return j;
	}

	static JsonElement follow(SchoolServer s, Map<String, String> form, JsonObject user, boolean follow) {
		JsonArray followers = service(s, Endpoints.intField(form, "service_id")).getAsJsonArray("followers");
		followers.remove(user.get("id"));
		if (follow) {
			followers.add(user.get("id"));
		}
		return new JsonPrimitive(true);
	}

	/** 网页：班级空间（SpaceFragmentAct）、图书城（WebBookAct） */
	static void registerPages(SchoolServer s) {
		// 班级空间：uid 的默认班级的声音、视频、图片；链接是 SpaceFragmentAct 认的 地址?sound?id、地址?video、地址?image
		s.page("load.school.example/space/index.php", query -> {
			JsonObject u = s.user(Endpoints.intField(query, "uid"));
			if (u == null) {
				return html("班级空间", "<p>没有这个用户</p>");
			}
			String files = s.pageUrl("load.school.example") + "/space/files/";
			StringBuilder body = new StringBuilder("<h3>").append(Endpoints.org(s, u.get("default_org_id").getAsInt())
					.get("short_name").getAsString()).append("</h3><ul>");
			for (JsonElement e : s.table("space")) {
				JsonObject item = e.getAsJsonObject();
				if (item.get("org_id").getAsInt() != u.get("default_org_id").getAsInt()) {
					continue;
				}
				String type = item.get("type").getAsString();
				String href = files + item.get("file").getAsString() + "?" + type
						+ (type.equals("sound") ? "?" + item.get("id").getAsInt() : "");
				body.append("<li id=\"item").append(item.get("id").getAsInt()).append("\"><a href=\"").append(href)
						.append("\">").append(item.get("title").getAsString()).append("</a></li>");
			}
			body.append("</ul><script>function StartSoundAction(id){document.getElementById('item'+id).className='playing';}"
					+ "function StopSoundAction(id){document.getElementById('item'+id).className='';}</script>");
			return html("班级空间", body.toString());
		});
		// 图书城：地址最后一段是用户类型，lc/lp 是手机号和 md5(密码)；书的链接 order://订单信息 交给支付宝
		s.page("book.example/city/", query -> {
			JsonObject buyer = Endpoints.byMobile(s, query.get("lc"));
			if (buyer != null && !SchoolServer.md5(buyer.get("password").getAsString()).equals(query.get("lp"))) {
				buyer = null;
			}
			StringBuilder body = new StringBuilder("<p>").append(buyer == null ? "游客" : buyer.get("user_name").getAsString())
					.append("</p><ul>");
			for (JsonElement e : s.table("books")) {
				JsonObject b = e.getAsJsonObject();
				body.append("<li><a href=\"order://out_trade_no=B").append(b.get("id").getAsInt()).append("-")
						.append(buyer == null ? 0 : buyer.get("id").getAsInt()).append("&total_fee=")
						.append(b.get("price").getAsString()).append("\">").append(b.get("title").getAsString())
						.append("</a></li>");
			}
			body.append("</ul><p id=\"state\"></p><script>"
					+ "function GotoPaySuccess(){document.getElementById('state').innerText='支付成功';}"
					+ "function GotoPayFail(){document.getElementById('state').innerText='支付失败';}</script>");
			return html("图书城", body.toString());
		});
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
				+ "</body></html>";
	}
}

// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (消息、私信、通讯录、推送), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

import static cn.evmeza.stub.Endpoints.intField;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.evmeza.stub.SchoolServer.ApiError;

final class MessageEndpoints {

	private MessageEndpoints() {
	}

	static void register(SchoolServer s) {
		registerSchoolNews(s);
		// 我的私信组，最近有消息的在前；max_id 为已显示的最后一组的 list_id，每页 count 条（缺省 20）
		s.on("MessageApi/box", (form, user) -> {
			int max = intField(form, "max_id");
			int count = form.containsKey("count") ? intField(form, "count") : 20;
			List<JsonObject> mine = new ArrayList<>();
			for (JsonElement e : s.table("pl_groups")) {
				JsonObject g = e.getAsJsonObject();
				if (isMember(g, user) && (max <= 0 || g.get("id").getAsInt() < max)) {
					mine.add(g);
				}
			}
			mine.sort((a, b) -> b.get("mtime").getAsInt() - a.get("mtime").getAsInt());
			JsonArray list = new JsonArray();
			for (JsonObject g : mine.subList(0, Math.min(count, mine.size()))) {
				list.add(groupJson(s, g, user));
			}
			return list;
		});
		// 一组的私信，新的在前；max_id 翻页，每页 count 条（缺省 20）。看过即清零本人的未读数
		s.on("MessageApi/show", (form, user) -> {
			JsonObject g = memberGroup(s, intField(form, "id"), user);
			int max = intField(form, "max_id");
			int count = form.containsKey("count") ? intField(form, "count") : 20;
			JsonArray list = new JsonArray();
			List<JsonObject> letters = letters(s, g.get("id").getAsInt());
			for (JsonObject l : letters) {
				if (list.size() < count && (max <= 0 || l.get("message_id").getAsInt() < max)) {
					list.add(l);
				}
			}
			g.getAsJsonObject("unread").addProperty(user.get("id").getAsString(), 0);
			return list;
		});
		// 新私信：给 to_uid（逗号分隔）和自己建一个新组；回复 {"message":私信,"list":组}
		s.on("MessageApi/createForLocalStorage", (form, user) -> {
			JsonArray members = new JsonArray();
			members.add(user.get("id"));
			for (String uid : (form.get("to_uid") == null ? "" : form.get("to_uid")).split(",")) {
				if (!uid.trim().isEmpty()) {
					JsonObject to = s.user(Integer.parseInt(uid.trim()));
					if (to == null) {
						throw new ApiError("00003", "no such user: " + uid);
					}
					if (!members.contains(to.get("id"))) {
						members.add(to.get("id"));
					}
				}
			}
			if (members.size() < 2) {
				throw new ApiError("00003", "no receiver");
			}
			checkContent(form);
			JsonObject g = new JsonObject();
			g.addProperty("id", s.nextId("pl_groups"));
			g.addProperty("org_id", intField(form, "company_id"));
			g.add("members", members);
			g.add("unread", new JsonObject());
			g.addProperty("mtime", 0);
			s.table("pl_groups").add(g);
			JsonObject reply = new JsonObject();
			reply.add("message", addLetter(s, g, user, form));
			reply.add("list", groupJson(s, g, user));
			return reply;
		});
		// 回复：只有组员可以；回复这条私信
		s.on("MessageApi/replyForLocalStorage", (form, user) -> {
			JsonObject g = memberGroup(s, intField(form, "list_id"), user);
			checkContent(form);
			return addLetter(s, g, user, form);
		});
		// 按 list_ids（逗号分隔）取我所在的组
		s.on("MessageApi/get_lists", (form, user) -> {
			JsonArray list = new JsonArray();
			for (String id : (form.get("list_ids") == null ? "" : form.get("list_ids")).split(",")) {
				JsonObject g = id.trim().isEmpty() ? null : s.find("pl_groups", Integer.parseInt(id.trim()));
				if (g != null && isMember(g, user)) {
					list.add(groupJson(s, g, user));
				}
			}
			return list;
		});
		// 我有未读私信的组，各带本人未读的私信（messages，新的在前）
		s.on("MessageApi/unreadMessageListForLocalStorage", (form, user) -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : s.table("pl_groups")) {
				JsonObject g = e.getAsJsonObject();
				JsonObject j = isMember(g, user) ? groupJson(s, g, user) : null;
				if (j != null && j.get("new").getAsInt() > 0) {
					JsonArray messages = new JsonArray();
					for (JsonObject l : letters(s, g.get("id").getAsInt())) {
						if (messages.size() < j.get("new").getAsInt() && !l.get("from_uid").equals(user.get("id"))) {
							messages.add(l);
						}
					}
					j.add("messages", messages);
					list.add(j);
				}
			}
			return list;
		});
	}

	/** 校园新闻：学校的新闻，新的在前；max_id 翻页，每页 count 条（缺省 10）；看过即清零本人的新闻未读数 */
	static void registerSchoolNews(SchoolServer s) {
		s.on("SchoolNewsApi/GetSubjectList", (form, user) -> {
			List<JsonObject> news = new ArrayList<>();
			for (JsonElement e : s.table("school_news")) {
				if (e.getAsJsonObject().get("school_id").getAsInt() == intField(form, "orgid")) {
					news.add(e.getAsJsonObject());
				}
			}
			JsonArray list = new JsonArray();
			for (JsonObject n : Endpoints.page(news, form)) {
				JsonObject j = n.deepCopy();
				j.addProperty("url", s.pageUrl("schoolnews") + "/show?id=" + n.get("id").getAsString());
				list.add(j);
			}
			return list;
		});
		// 新闻页（WebAct 打开的）
		s.page("schoolnews/show", q -> {
			JsonObject n = s.find("school_news", Integer.parseInt(q.getOrDefault("id", "0")));
			return n == null ? "<html><body>no such news</body></html>"
					: "<html><body><h1>" + n.get("subject").getAsString() + "</h1><p>" + n.get("content").getAsString()
							+ "</p></body></html>";
		});
		s.on("SchoolNewsApi/UpdateStatCountSign", (form, user) -> {
			for (JsonElement e : s.table("unread")) {
				JsonObject r = e.getAsJsonObject();
				if (r.get("uid").getAsInt() == intField(form, "userid") && r.get("data_type").getAsInt() == 4) {
					r.addProperty("unread_count", 0);
				}
			}
			return new com.google.gson.JsonPrimitive(true);
		});
	}

	/**
	 * 私信图片、语音上传（MessageApi/upload、Api/uploadVoice，multipart：access_token、from 和文件部分 pic / voice）：文件存起来，
	 * 回复 {"code":"00000","result":{"url":取回地址,"name":文件名}}；取回地址在 /pl_files/ 下。
	 */
	static void upload(SchoolServer s, HttpExchange ex) throws IOException {
		Map<String, SchoolServer.Part> parts = SchoolServer.multipart(ex.getRequestHeaders().getFirst("Content-Type"),
				ex.getRequestBody().readAllBytes());
		SchoolServer.Part file = null;
		for (SchoolServer.Part p : parts.values()) {
			file = p.fileName != null ? p : file;
		}
		SchoolServer.Part token = parts.get("access_token");
		JsonObject reply = new JsonObject();
		synchronized (s) {
			if (token == null || s.uidOf(token.text()) == null) {
				reply.addProperty("code", "10005");
				reply.addProperty("message", "invalid token");
			} else if (file == null || file.data.length == 0) {
				reply.addProperty("code", "00003");
				reply.addProperty("message", "no file");
			} else {
				s.plFiles.add(file.data);
				JsonObject result = new JsonObject();
				result.addProperty("url", s.url() + "/pl_files/" + s.plFiles.size());
				result.addProperty("name", file.fileName);
				reply.addProperty("code", "00000");
				reply.add("result", result);
			}
		}
		SchoolServer.send(ex, reply);
	}

	/** 上传的私信文件：/pl_files/序号 */
	static void file(SchoolServer s, HttpExchange ex) throws IOException {
		byte[] out;
		synchronized (s) {
			int n = Integer.parseInt(ex.getRequestURI().getPath().substring("/pl_files/".length()));
			out = n >= 1 && n <= s.plFiles.size() ? s.plFiles.get(n - 1) : new byte[0];
		}
		ex.sendResponseHeaders(out.length > 0 ? 200 : 404, out.length > 0 ? out.length : -1);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(out);
		}
	}

	/** 内容、图片、语音不能都为空 */
	private static void checkContent(Map<String, String> form) {
		if (blank(form.get("content")) && blankList(form.get("pic")) && blankList(form.get("voice"))) {
			throw new ApiError("00003", "content is empty");
		}
	}

	private static boolean blank(String v) {
		return v == null || v.trim().isEmpty();
	}

	private static boolean blankList(String v) {
		return blank(v) || v.trim().equals("[]");
	}

	/** 存一条私信，其他组员未读加一并收到推送 */
	static JsonObject addLetter(SchoolServer s, JsonObject g, JsonObject user, Map<String, String> form) {
		JsonObject l = new JsonObject();
		int now = (int) (System.currentTimeMillis() / 1000);
		l.addProperty("message_id", s.table("pl_letters").size() + 1);
		l.add("list_id", g.get("id"));
		l.add("from_uid", user.get("id"));
		l.add("from_uname", user.get("user_name"));
		l.addProperty("from_face", Endpoints.face(user));
		l.addProperty("content", form.get("content") == null ? "" : form.get("content").trim());
		l.addProperty("pic", blankList(form.get("pic")) ? "" : form.get("pic"));
		l.addProperty("voice", blankList(form.get("voice")) ? "" : form.get("voice"));
		l.addProperty("mtime", now);
		l.addProperty("type", 1);
		s.table("pl_letters").add(l);
		g.addProperty("mtime", now);
		g.add("last_message", l.get("content"));
		for (JsonElement m : g.getAsJsonArray("members")) {
			if (!m.equals(user.get("id"))) {
				JsonObject unread = g.getAsJsonObject("unread");
				unread.addProperty(m.getAsString(), (unread.has(m.getAsString()) ? unread.get(m.getAsString()).getAsInt() : 0) + 1);
				s.publish("uid_" + m.getAsString(), "message", l);
			}
		}
		return l;
	}

	/** 组内私信，新的在前 */
	static List<JsonObject> letters(SchoolServer s, int listId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.table("pl_letters")) {
			if (e.getAsJsonObject().get("list_id").getAsInt() == listId) {
				list.add(e.getAsJsonObject());
			}
		}
		list.sort((a, b) -> b.get("message_id").getAsInt() - a.get("message_id").getAsInt());
		return list;
	}

	private static boolean isMember(JsonObject g, JsonObject user) {
		return g.getAsJsonArray("members").contains(user.get("id"));
	}

	private static JsonObject memberGroup(SchoolServer s, int listId, JsonObject user) {
		JsonObject g = s.find("pl_groups", listId);
		if (g == null || !isMember(g, user)) {
			throw new ApiError("00003", "not a member of the message group");
		}
		return g;
	}

	/** 组，按 PLMessage 读的键；标题为其他组员的名字 */
	static JsonObject groupJson(SchoolServer s, JsonObject g, JsonObject viewer) {
		JsonObject j = new JsonObject();
		j.add("list_id", g.get("id"));
		j.addProperty("type", g.getAsJsonArray("members").size() > 2 ? 2 : 1);
		StringBuilder uids = new StringBuilder();
		StringBuilder title = new StringBuilder();
		for (JsonElement m : g.getAsJsonArray("members")) {
			uids.append(uids.length() > 0 ? "," : "").append(m.getAsString());
			if (!m.equals(viewer.get("id"))) {
				title.append(title.length() > 0 ? "、" : "").append(s.user(m.getAsInt()).get("user_name").getAsString());
			}
		}
		j.addProperty("member_uids", uids.toString());
		j.addProperty("title", title.toString());
		j.add("org_id", g.get("org_id"));
		j.add("mtime", g.get("mtime"));
		j.addProperty("last_message", g.has("last_message") ? g.get("last_message").getAsString() : "");
		JsonObject unread = g.getAsJsonObject("unread");
		String me = viewer.get("id").getAsString();
		j.addProperty("new", unread.has(me) ? unread.get(me).getAsInt() : 0);
		return j;
	}
}

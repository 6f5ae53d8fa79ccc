// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (班级动态（微博）), each doing its
// work on SchoolServer's in-memory state. Also stands in for the Qiniu form upload (AppConfig.QINIU_UPLOAD_URL)
// and the storage that serves the uploaded files back by key (AppConfig.SERVER_STORAGE_UPLOAD_URL).
package cn.evmeza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.evmeza.stub.SchoolServer.ApiError;

/**
 * Endpoints are registered on SchoolServer and act on its shared tables under its lock. The upload
 * tokens here are random strings, and uploads accept any token that getUploadToken stored, with no
 * signature, scope or expiry check. Qiniu, by contrast, issues signed upload policies and verifies
 * them.
 */
final class FeedEndpoints {

	private FeedEndpoints() {
	}

	static void register(SchoolServer s) {
		// 七牛上传凭证：一次发放，上传时核对
		s.on("QiNiuApi/getUploadToken", (form, user) -> uploadToken(s));
		// 发布：company_id 可为逗号分隔的多个机构，每个机构一条；返回默认机构（最后一个）的那条
		s.on("StatusesApi/publish", (form, user) -> {
			JsonArray typeData = Endpoints.typeData(form, "pic", "voice", "file");
			String content = form.getOrDefault("content", "");
			if (content.trim().isEmpty() && typeData.size() == 0) {
				throw new ApiError("00003", "content is empty");
			}
			JsonObject post = null;
			for (String org : form.get("company_id").split(",")) {
				int orgId = Integer.parseInt(org.trim());
				member(s, user, orgId);
				post = s.find("weibos", s.addPost(orgId, Endpoints.intField(form, "cateid"), user.get("id").getAsInt(), content));
				post.add("type_data", typeData.deepCopy());
			}
			return Endpoints.weiboJson(s, post, user);
		});
		s.on("StatusesApi/show", (form, user) -> Endpoints.weiboJson(s, post(s, Endpoints.intField(form, "id")), user));
		// 删除：只有作者能删，评论一起删
		s.on("StatusesApi/destroy", (form, user) -> {
			JsonObject p = post(s, Endpoints.intField(form, "id"));
			if (!p.get("uid").equals(user.get("id"))) {
				throw new ApiError("00003", "not the author");
			}
			s.table("weibos").remove(p);
			s.table("comments").asList().removeIf(c -> c.getAsJsonObject().get("weibo_id").equals(p.get("id")));
			return new JsonPrimitive(true);
		});
		// 评论：新的在前，max_id 向旧翻页，每页 count 条（缺省 10）
		s.on("StatusesApi/comments", (form, user) -> {
			int weiboId = Endpoints.intField(form, "id");
			post(s, weiboId);
			JsonArray list = new JsonArray();
			for (JsonObject c : Endpoints.page(newestFirst(s.table("comments"), "weibo_id", weiboId), form)) {
				list.add(commentJson(s, c));
			}
			return list;
		});
		// 评论（transpond 为 1 时同时转发），评论数加一
		s.on("StatusesApi/comment", (form, user) -> {
			JsonObject p = post(s, Endpoints.intField(form, "weibo_id"));
			JsonObject c = addComment(s, p, user, form.getOrDefault("comment_content", ""));
			c.addProperty("reply_comment_id", Endpoints.intField(form, "reply_comment_id"));
			c.add("type_data", Endpoints.typeData(form, "pic", "voice"));
			if (Endpoints.intField(form, "transpond") == 1) {
				repost(s, p, user, form.getOrDefault("comment_content", ""), p.get("org_id").getAsInt());
			}
			return commentJson(s, c);
		});
		s.on("StatusesApi/commentDestroy", (form, user) -> {
			JsonObject c = s.find("comments", Endpoints.intField(form, "id"));
			if (c == null || !c.get("uid").equals(user.get("id"))) {
				throw new ApiError("00003", "no such comment of yours");
			}
			JsonObject p = post(s, c.get("weibo_id").getAsInt());
			s.table("comments").remove(c);
			p.addProperty("comment", p.get("comment").getAsInt() - 1);
			return p.get("comment");
		});
		// 转发：新微博指向原微博；有 reply_data（原微博 id）时同时评论原微博
		s.on("StatusesApi/repost_new", (form, user) -> {
			JsonObject origin = post(s, Endpoints.intField(form, "transpond_id"));
			String content = form.getOrDefault("content", "");
			JsonObject result = new JsonObject();
			result.add("weibo", Endpoints.weiboJson(s, repost(s, origin, user, content, Endpoints.intField(form, "company_id")), user));
			if (Endpoints.intField(form, "reply_data") > 0) {
				result.add("comment", commentJson(s, addComment(s, origin, user, content)));
			}
			return result;
		});
		// 赞过的人：id 是微博，max_id 向旧翻页（赞的先后顺序号）
		s.on("StatusesApi/weibo_like_person", (form, user) -> {
			JsonObject p = post(s, Endpoints.intField(form, "id"));
			JsonArray likes = p.getAsJsonArray("likes");
			int max = Endpoints.intField(form, "max_id");
			JsonArray list = new JsonArray();
			for (int i = likes.size(); i >= 1 && list.size() < Endpoints.count(form); i--) {
				if (max <= 0 || i < max) {
					JsonObject liker = s.user(likes.get(i - 1).getAsInt());
					JsonObject u = new JsonObject();
					u.addProperty("id", i);
					u.add("uid", liker.get("id"));
					u.add("uname", liker.get("user_name"));
					u.addProperty("uface", Endpoints.face(liker));
					u.add("ctime", p.get("timestamp"));
					list.add(u);
				}
			}
			return list;
		});
		// 收藏 / 取消收藏
		s.on("FavoritesApi/create", (form, user) -> favorite(s, form, user, true));
		s.on("FavoritesApi/destroy", (form, user) -> favorite(s, form, user, false));
		// 话题：机构微博内容中的 #话题#，出现多的在前
		s.on("StatusesApi/topics", (form, user) -> {
			Map<String, Integer> counts = new HashMap<>();
			for (JsonObject p : Endpoints.posts(s, Endpoints.intField(form, "company_id"), 0)) {
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("#([^#]+)#").matcher(p.get("content").getAsString());
				while (m.find()) {
					counts.merge(m.group(1), 1, Integer::sum);
				}
			}
			List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
			sorted.sort((a, b) -> b.getValue() - a.getValue());
			JsonArray list = new JsonArray();
			for (Map.Entry<String, Integer> e : sorted) {
				if (list.size() < Endpoints.count(form)) {
					JsonObject t = new JsonObject();
					t.addProperty("name", e.getKey());
					t.addProperty("count", e.getValue());
					list.add(t);
				}
			}
			return list;
		});
	}

	/** 七牛表单上传：multipart 的 token、key、file；文件按 key 存进 state.uploads（base64） */
	static void upload(SchoolServer s, HttpExchange ex) throws IOException {
		JsonObject reply = new JsonObject();
		Map<String, SchoolServer.Part> parts = SchoolServer.multipart(ex.getRequestHeaders().getFirst("Content-Type"),
				ex.getRequestBody().readAllBytes());
		synchronized (s) {
			String token = parts.containsKey("token") ? parts.get("token").text() : "";
			String key = parts.containsKey("key") ? parts.get("key").text() : "";
			if (!s.table("upload_tokens").contains(new JsonPrimitive(token))) {
				reply.addProperty("error", "invalid upload token");
			} else if (key.isEmpty() || !parts.containsKey("file")) {
				reply.addProperty("error", "key or file missing");
			} else {
				s.uploads().addProperty(key, Base64.getEncoder().encodeToString(parts.get("file").data));
				// This hash is the MD5 of the key, so two different files with the same key get
				// the same hash. Qiniu's hash is the etag computed from the uploaded file's
				// content.
				reply.addProperty("hash", SchoolServer.md5(key));
				reply.addProperty("key", key);
			}
		}
		SchoolServer.send(ex, reply.has("error") ? 401 : 200, "application/json; charset=utf-8",
				reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** 按 key 取回上传的文件 */
	static void download(SchoolServer s, HttpExchange ex) throws IOException {
		String key = ex.getRequestURI().getPath().substring("/uploads/".length());
		JsonElement data;
		synchronized (s) {
			data = s.uploads().get(key);
		}
		if (data == null) {
			SchoolServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			SchoolServer.send(ex, 200, "application/octet-stream", Base64.getDecoder().decode(data.getAsString()));
		}
	}

	/** 微博附件（type_data 中 type 为 file 的一项）按 id 下载，回复文件本身 */
	static void downloadFile(SchoolServer s, HttpExchange ex) throws IOException {
		Map<String, String> form = SchoolServer.parseForm(ex.getRequestBody().readAllBytes());
		JsonElement data = null;
		synchronized (s) {
			if (s.uidOf(form.get("access_token")) != null) {
				for (JsonElement e : s.table("weibos")) {
					JsonObject p = e.getAsJsonObject();
					for (JsonElement a : p.has("type_data") ? p.getAsJsonArray("type_data") : new JsonArray()) {
						JsonObject f = a.getAsJsonObject();
						if ("file".equals(f.get("type").getAsString()) && f.get("id").getAsString().equals(form.get("id"))) {
							String url = f.get("url").getAsString();
							data = s.uploads().get(url.substring(url.lastIndexOf('/') + 1));
						}
					}
				}
			}
		}
		if (data == null) {
			SchoolServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			SchoolServer.send(ex, 200, "application/octet-stream", Base64.getDecoder().decode(data.getAsString()));
		}
	}

	/** Endpoints.weiboJson 的补充：附件、转发、评论过、收藏 */
	static void decorate(SchoolServer s, JsonObject p, JsonObject w, JsonObject viewer) {
		if (p.has("type_data")) {
			w.add("type_data", p.get("type_data"));
		}
		int transponds = 0;
		for (JsonElement e : s.table("weibos")) {
			transponds += e.getAsJsonObject().has("transpond_id")
					&& e.getAsJsonObject().get("transpond_id").equals(p.get("id")) ? 1 : 0;
		}
		w.addProperty("transpond", transponds);
		if (p.has("transpond_id")) {
			JsonObject origin = s.find("weibos", p.get("transpond_id").getAsInt());
			w.add("transpond_id", p.get("transpond_id"));
			w.add("transpond_data", origin == null ? new JsonPrimitive("false") : Endpoints.weiboJson(s, origin, viewer));
		}
		boolean commented = false;
		for (JsonObject c : newestFirst(s.table("comments"), "weibo_id", p.get("id").getAsInt())) {
			commented |= c.get("uid").equals(viewer.get("id"));
		}
		w.addProperty("hascomment", commented ? 1 : 0);
		w.addProperty("favorited", p.has("favorited_by") && p.getAsJsonArray("favorited_by").contains(viewer.get("id")) ? 1 : 0);
	}

	private static JsonElement favorite(SchoolServer s, Map<String, String> form, JsonObject user, boolean favorite) {
		JsonObject p = post(s, Endpoints.intField(form, "id"));
		if (!p.has("favorited_by")) {
			p.add("favorited_by", new JsonArray());
		}
		p.getAsJsonArray("favorited_by").remove(user.get("id"));
		if (favorite) {
			p.getAsJsonArray("favorited_by").add(user.get("id"));
		}
		return new JsonPrimitive(true);
	}

	/** 微博，不在时为 00022（已删除） */
	static JsonObject post(SchoolServer s, int id) {
		JsonObject p = s.find("weibos", id);
		if (p == null) {
			throw new ApiError("00022", "该动态已被删除");
		}
		return p;
	}

	private static JsonObject repost(SchoolServer s, JsonObject origin, JsonObject user, String content, int orgId) {
		JsonObject root = origin.has("transpond_id") && s.find("weibos", origin.get("transpond_id").getAsInt()) != null
				? s.find("weibos", origin.get("transpond_id").getAsInt()) : origin;
		JsonObject p = s.find("weibos", s.addPost(orgId > 0 ? orgId : origin.get("org_id").getAsInt(),
				origin.get("cateid").getAsInt(), user.get("id").getAsInt(), content));
		p.add("transpond_id", root.get("id"));
		return p;
	}

	private static JsonObject addComment(SchoolServer s, JsonObject p, JsonObject user, String content) {
		if (content.trim().isEmpty()) {
			throw new ApiError("00003", "comment is empty");
		}
		JsonObject c = new JsonObject();
		c.addProperty("id", s.nextId("comments"));
		c.add("weibo_id", p.get("id"));
		c.add("uid", user.get("id"));
		c.addProperty("content", content);
		c.addProperty("timestamp", System.currentTimeMillis() / 1000);
		s.table("comments").add(c);
		p.addProperty("comment", p.get("comment").getAsInt() + 1);
		return c;
	}

	private static JsonObject commentJson(SchoolServer s, JsonObject c) {
		JsonObject author = s.user(c.get("uid").getAsInt());
		JsonObject j = c.deepCopy();
		j.add("comment_id", c.get("id"));
		j.add("uname", author.get("user_name"));
		j.addProperty("face", Endpoints.face(author));
		return j;
	}

	private static void member(SchoolServer s, JsonObject user, int orgId) {
		Endpoints.org(s, orgId);
		if (!user.getAsJsonArray("org_ids").contains(new JsonPrimitive(orgId))) {
			throw new ApiError("00003", "not a member of org " + orgId);
		}
	}

	private static JsonPrimitive uploadToken(SchoolServer s) {
		String token = UUID.randomUUID().toString().replace("-", "");
		s.table("upload_tokens").add(token);
		return new JsonPrimitive(token);
	}

	/** rows whose field equals value, the largest id first */
	private static List<JsonObject> newestFirst(JsonArray table, String field, int value) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : table) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && o.get(field).getAsInt() == value) {
				list.add(o);
			}
		}
		list.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
		return list;
	}
}

// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (问答与秀教育), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cn.evmeza.stub.SchoolServer.ApiError;

public final class QuestionEndpoints {

	private QuestionEndpoints() {
	}

	public static void register(SchoolServer s) {
		// 问题列表：type 1 全部（用户所在机构）、2 我的问题、3 我回答过的；新的在前，max_id 翻页，每页 count 条（缺省 10）
		s.on("HomeWorkApi/GetQuestionList", (form, user) -> {
			String type = form.get("type");
			int uid = user.get("id").getAsInt();
			List<JsonObject> rows = new ArrayList<>();
			for (JsonElement e : s.table("questions")) {
				JsonObject q = e.getAsJsonObject();
				boolean mine = q.get("uid").getAsInt() == uid;
				boolean answered = false;
				for (JsonObject a : answers(s, q.get("id").getAsInt())) {
					answered |= a.get("uid").getAsInt() == uid;
				}
				if ("2".equals(type) ? mine : "3".equals(type) ? answered
						: user.getAsJsonArray("org_ids").contains(q.get("org_id"))) {
					rows.add(q);
				}
			}
			return page(s, rows, form, (srv, q) -> questionJson(srv, q, user));
		});
		// 问题和它的回答
		s.on("HomeWorkApi/GetQuestionDetail", (form, user) -> {
			JsonObject q = existing(s, "questions", Endpoints.intField(form, "qustid"));
			JsonObject detail = new JsonObject();
			detail.add("Question", questionJson(s, q, user));
			JsonArray list = new JsonArray();
			for (JsonObject a : answers(s, q.get("id").getAsInt())) {
				list.add(answerJson(s, a));
			}
			detail.add("Answer", list);
			return detail;
		});
		s.on("HomeWorkApi/PublishQuestion", (form, user) -> {
			JsonObject q = post(s, "questions", form, user);
			q.addProperty("isclose", "0");
			return questionJson(s, q, user);
		});
		s.on("HomeWorkApi/PublishAnswer", (form, user) -> {
			JsonObject q = existing(s, "questions", Endpoints.intField(form, "qustid"));
			if ("1".equals(q.get("isclose").getAsString())) {
				throw new ApiError("00003", "question is closed");
			}
			JsonObject a = post(s, "answers", form, user);
			a.add("qustid", q.get("id"));
			a.addProperty("accept", 0);
			return answerJson(s, a);
		});
		// 提问者采纳一个回答，问题随之关闭
		s.on("HomeWorkApi/AcceptAnswer", (form, user) -> {
			JsonObject q = own(s, "questions", Endpoints.intField(form, "qustid"), user);
			JsonObject a = existing(s, "answers", Endpoints.intField(form, "answerid"));
			if (!a.get("qustid").equals(q.get("id"))) {
				throw new ApiError("00003", "answer is not of this question");
			}
			// 回答的采纳状态：0 待定、1 未采纳、2 已采纳
			for (JsonObject other : answers(s, q.get("id").getAsInt())) {
				other.addProperty("accept", other == a ? 2 : 1);
			}
			q.addProperty("isclose", "1");
			return new JsonPrimitive(true);
		});
		s.on("HomeWorkApi/CloseQuestion", (form, user) -> {
			own(s, "questions", Endpoints.intField(form, "qustid"), user).addProperty("isclose", "1");
			return new JsonPrimitive(true);
		});
		// 提问、回答的附件：图片（pic）或录音（voice）存进 state.uploads（key → base64），返回发表时拼进 pic / voice 的 json
		s.on("StatusesApi/upload", (form, user) -> {
			String part = form.containsKey("pic") ? "pic" : form.containsKey("voice") ? "voice" : null;
			if (part == null) {
				throw new ApiError("00003", "no file");
			}
			String key = java.util.UUID.randomUUID().toString().replace("-", "") + (part.equals("pic") ? ".jpg" : ".amr");
			s.uploads().addProperty(key, form.get(part));
			JsonObject file = new JsonObject();
			if (part.equals("pic")) {
				String url = s.url() + "/uploads/" + key;
				file.addProperty("picurl", url);
				file.addProperty("thumburl", url);
				file.addProperty("thumbmiddleurl", url);
			} else {
				file.addProperty("name", key);
				file.addProperty("url", key);
			}
			return file;
		});
		registerShowEdu(s);
	}

	/** 秀教育（BaskEduApi）：话题列表、详情、发布话题与回复、删除回复 */
	static void registerShowEdu(SchoolServer s) {
		// 一个栏目的话题：SpecialTopic 为专题（只在第一页），NormalTopic 新的在前，max_id 翻页
		s.on("BaskEduApi/GetTopicList", (form, user) -> {
			List<JsonObject> special = new ArrayList<>(), normal = new ArrayList<>();
			for (JsonElement e : s.table("showedu_topics")) {
				JsonObject t = e.getAsJsonObject();
				if (t.get("category").getAsString().equals(form.get("category"))) {
					(t.get("istopic").getAsInt() == 1 ? special : normal).add(t);
				}
			}
			JsonObject info = new JsonObject();
			JsonArray specials = new JsonArray();
			if (Endpoints.intField(form, "max_id") <= 0) {
				for (JsonObject t : special) {
					specials.add(topicJson(s, t));
				}
			}
			info.add("SpecialTopic", specials);
			info.add("NormalTopic", page(s, normal, form, QuestionEndpoints::topicJson));
			return info;
		});
		// 看过一个栏目：清零本人该栏目（data_type 8 + category）的新话题数
		s.on("BaskEduApi/UpdateStatCountSign", (form, user) -> {
			for (JsonElement e : s.table("unread")) {
				JsonObject r = e.getAsJsonObject();
				if (r.get("uid").getAsInt() == Endpoints.intField(form, "userid")
						&& r.get("data_type").getAsInt() == 8 + Endpoints.intField(form, "category")) {
					r.addProperty("unread_count", 0);
				}
			}
			return new JsonPrimitive(true);
		});
		s.on("BaskEduApi/GetTopicDetail", (form, user) -> {
			JsonObject t = existing(s, "showedu_topics", Endpoints.intField(form, "topicid"));
			JsonObject detail = new JsonObject();
			detail.add("Topic", topicJson(s, t));
			JsonArray list = new JsonArray();
			for (JsonObject r : replies(s, t.get("id").getAsInt())) {
				list.add(replyJson(s, r));
			}
			detail.add("Reply", list);
			return detail;
		});
		s.on("BaskEduApi/PublishTopic", (form, user) -> {
			String topic = form.getOrDefault("topic", "").trim();
			if (topic.isEmpty() || topic.length() > 200) {
				throw new ApiError("00003", "topic is empty or too long");
			}
			JsonObject t = post(s, "showedu_topics", form, user);
			t.addProperty("category", form.get("category"));
			t.addProperty("topic", topic);
			t.addProperty("istopic", 0);
			return topicJson(s, t);
		});
		s.on("BaskEduApi/PublishReply", (form, user) -> {
			JsonObject t = existing(s, "showedu_topics", Endpoints.intField(form, "topicid"));
			JsonObject r = post(s, "showedu_replies", form, user);
			r.add("topicid", t.get("id"));
			return replyJson(s, r);
		});
		// 只能删自己的回复
		s.on("BaskEduApi/commentDestroy", (form, user) -> {
			JsonObject r = own(s, "showedu_replies", Endpoints.intField(form, "id"), user);
			if (r.get("topicid").getAsInt() != Endpoints.intField(form, "topicId")) {
				throw new ApiError("00003", "reply is not of this topic");
			}
			s.table("showedu_replies").remove(r);
			return new JsonPrimitive(true);
		});
	}

	interface ToJson {
		JsonObject apply(SchoolServer s, JsonObject row);
	}

	/** 新的在前；max_id 大于 0 时只取更早的；每页 count 条（缺省 10） */
	static JsonArray page(SchoolServer s, List<JsonObject> rows, Map<String, String> form, ToJson toJson) {
		JsonArray list = new JsonArray();
		for (JsonObject r : Endpoints.page(rows, form)) {
			list.add(toJson.apply(s, r));
		}
		return list;
	}

	/** 新建一条：正文必填，pic / voice 为上传后的附件 json 数组 */
	static JsonObject post(SchoolServer s, String table, Map<String, String> form, JsonObject user) {
		String content = form.getOrDefault("content", "").trim();
		if (content.isEmpty()) {
			throw new ApiError("00003", "content is empty");
		}
		JsonObject row = new JsonObject();
		row.addProperty("id", s.nextId(table));
		row.add("uid", user.get("id"));
		int org = form.containsKey("company_id") ? Endpoints.intField(form, "company_id") : Endpoints.intField(form, "orgid");
		row.addProperty("org_id", org > 0 ? org : user.get("default_org_id").getAsInt());
		row.addProperty("content", content);
		row.addProperty("timestamp", System.currentTimeMillis() / 1000);
		row.addProperty("source", 2);
		JsonArray attachments = new JsonArray();
		for (String key : new String[] { "pic", "voice" }) {
			String json = form.get(key);
			if (json != null && json.trim().startsWith("[")) {
				for (JsonElement a : JsonParser.parseString(json).getAsJsonArray()) {
					JsonObject item = a.getAsJsonObject().deepCopy();
					item.addProperty("type", key.equals("pic") ? "image" : "sound");
					attachments.add(item);
				}
			}
		}
		row.add("type_data", attachments);
		s.table(table).add(row);
		return row;
	}

	static JsonObject existing(SchoolServer s, String table, int id) {
		JsonObject row = s.find(table, id);
		if (row == null) {
			throw new ApiError("00022", "it has been deleted");
		}
		return row;
	}

	static JsonObject own(SchoolServer s, String table, int id, JsonObject user) {
		JsonObject row = existing(s, table, id);
		if (!row.get("uid").equals(user.get("id"))) {
			throw new ApiError("00003", "not yours");
		}
		return row;
	}

	static List<JsonObject> answers(SchoolServer s, int questionId) {
		return children(s, "answers", "qustid", questionId);
	}

	static List<JsonObject> replies(SchoolServer s, int topicId) {
		return children(s, "showedu_replies", "topicid", topicId);
	}

	/** 某条下面的回答 / 回复，先发的在前 */
	static List<JsonObject> children(SchoolServer s, String table, String key, int parentId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.table(table)) {
			if (e.getAsJsonObject().get(key).getAsInt() == parentId) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	/** 作者、机构、时间这些共有的键 */
	static JsonObject common(SchoolServer s, JsonObject row) {
		JsonObject author = s.user(row.get("uid").getAsInt());
		long time = row.get("timestamp").getAsLong();
		JsonObject j = new JsonObject();
		j.add("id", row.get("id"));
		j.add("uid", row.get("uid"));
		j.add("orgid", row.get("org_id"));
		j.add("content", row.get("content"));
		j.add("source", row.get("source"));
		j.addProperty("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000)));
		j.addProperty("timestamp", time);
		j.add("uname", author.get("user_name"));
		j.addProperty("face", Endpoints.face(author));
		j.add("type_data", row.get("type_data"));
		return j;
	}

	/** 问题，按 HomeWork(JSONObject) 读的键；accept 为 viewer 的回答的采纳状态（没回答为 0） */
	static JsonObject questionJson(SchoolServer s, JsonObject q, JsonObject viewer) {
		JsonObject j = common(s, q);
		j.add("org_name", Endpoints.org(s, q.get("org_id").getAsInt()).get("name"));
		j.add("isclose", q.get("isclose"));
		int accept = 0;
		for (JsonObject a : answers(s, q.get("id").getAsInt())) {
			accept = a.get("uid").equals(viewer.get("id")) ? a.get("accept").getAsInt() : accept;
		}
		j.addProperty("accept", accept);
		j.addProperty("answer_count", answers(s, q.get("id").getAsInt()).size());
		return j;
	}

	/** 回答，按 Answer(JSONObject) 读的键 */
	static JsonObject answerJson(SchoolServer s, JsonObject a) {
		JsonObject j = common(s, a);
		j.add("qustid", a.get("qustid"));
		j.add("orgname", Endpoints.org(s, a.get("org_id").getAsInt()).get("name"));
		j.add("accept", a.get("accept"));
		return j;
	}

	/** 话题，按 ShowEdu(JSONObject) 读的键 */
	static JsonObject topicJson(SchoolServer s, JsonObject t) {
		JsonObject j = common(s, t);
		j.add("org_name", Endpoints.org(s, t.get("org_id").getAsInt()).get("name"));
		j.add("topic", t.get("topic"));
		j.add("istopic", t.get("istopic"));
		j.add("category", t.get("category"));
		j.addProperty("replys", replies(s, t.get("id").getAsInt()).size());
		j.add("topic_img", t.has("topic_img") ? t.get("topic_img") : new JsonArray());
		return j;
	}

	/** 回复，按 ShowEduReply(JSONObject) 读的键 */
	static JsonObject replyJson(SchoolServer s, JsonObject r) {
		JsonObject j = common(s, r);
		j.add("topicid", r.get("topicid"));
		j.add("orgname", Endpoints.org(s, r.get("org_id").getAsInt()).get("name"));
		return j;
	}
}

// Stand-in for the school platform's HTTP API, which can't be had: a small working replacement on
// 127.0.0.1 that speaks what api/web/BaseWeb expects and keeps its state in memory, seeded from
// stubs/server/seed.json. Used by the tests and the start (AppStart).
package cn.evmeza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class SchoolServer {

	/** A refusal: answered as {"code":code,"message":message}. */
	public static class ApiError extends RuntimeException {
		final String code;

		public ApiError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One endpoint: the form fields in, the "result" out. user is null for Oauth2/TrustApp. */
	public interface Endpoint {
		JsonElement handle(Map<String, String> form, JsonObject user);
	}

	/** One web page: the query's fields in, the HTML out. */
	public interface Page {
		String render(Map<String, String> query);
	}

	public final JsonObject state;
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<String, Page> pages = new HashMap<>();
	private final HttpServer http;
	private Server broker;
	private MqttClient publisher;
	/** 上传的私信文件（MessageApi/upload），/pl_files/序号 取回 */
	final java.util.List<byte[]> plFiles = new java.util.ArrayList<>();
	private final java.util.Set<String> subscribed = java.util.concurrent.ConcurrentHashMap.newKeySet();

	public SchoolServer() throws IOException {
		state = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/api/index.php/", this::serve);
		// 每日提示（AppConfig.PROMPT_TEXT_URL）：{"show":0|1,"msg":...}
		http.createContext("/prompt.txt", ex -> send(ex, state.getAsJsonObject("prompt")));
		// 各区学校列表（AppConfig.SCHOOL_HEADER_URL）：City 数组 [{"ckey":区域id,"cname":学校名,"sch_id":学校id}]
		http.createContext("/header.txt", ex -> {
			JsonArray list;
			synchronized (this) {
				list = Endpoints.schoolHeader(this);
			}
			send(ex, list);
		});
		// 应用下载二维码（AppConfig.ANDROID_TWO_DIMENSION_CODE_PARENT）
		http.createContext("/qrcode/", MyEndpoints::qrCode);
		// 网页（WebAct、WebBookAct、空间等打开的）：http://主机/路径 在这里是 /web/主机/路径，见 pageUrl
		http.createContext("/web/", this::servePage);
		// 七牛表单上传（AppConfig.QINIU_UPLOAD_URL）与按 key 取回（AppConfig.SERVER_STORAGE_UPLOAD_URL）
		http.createContext("/qiniu/upload", ex -> FeedEndpoints.upload(this, ex));
		http.createContext("/uploads/", ex -> FeedEndpoints.download(this, ex));
		http.createContext("/api/index.php/StatusesApi/downloadFile", ex -> FeedEndpoints.downloadFile(this, ex));
		// 私信图片、语音上传（multipart）和取回
		http.createContext("/api/index.php/MessageApi/upload", ex -> MessageEndpoints.upload(this, ex));
		http.createContext("/api/index.php/Api/uploadVoice", ex -> MessageEndpoints.upload(this, ex));
		http.createContext("/pl_files/", ex -> MessageEndpoints.file(this, ex));
		Endpoints.register(this);
		MessageEndpoints.register(this);
		FeedEndpoints.register(this);
		QuestionEndpoints.register(this);
		GrowUpEndpoints.register(this);
		GrowUpEndpoints.servePages(this, http);
		ReadEndpoints.register(this);
		HabitEndpoints.register(this);
		MyEndpoints.register(this);
		FindEndpoints.register(this);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		if (broker != null) {
			try {
				publisher.disconnect();
			} catch (Exception e) {
				// the broker goes anyway
			}
			broker.stopServer();
		}
	}

	/** Starts the push broker (Moquette) on 127.0.0.1 and a free port; returns "127.0.0.1:port" (AppConfig.MQTT_SERVER). */
	public String startBroker() throws Exception {
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		java.util.Properties p = new java.util.Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(p));
		broker.addInterceptHandler(new io.moquette.interception.AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "school-server";
			}

			@Override
			public void onSubscribe(io.moquette.interception.messages.InterceptSubscribeMessage msg) {
				subscribed.add(msg.getTopicFilter());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		});
		publisher = new MqttClient("tcp://127.0.0.1:" + port, "school-server", new MemoryPersistence());
		publisher.connect();
		return "127.0.0.1:" + port;
	}

	/** The user a token was issued for; null for an unknown or expired one. */
	synchronized Integer uidOf(String token) {
		Integer uid = token == null ? null : tokens.get(token);
		return uid == null || uid < 0 ? null : uid;
	}

	/** Whether a client of the broker has subscribed the topic. */
	public boolean subscribed(String topic) {
		return subscribed.contains(topic);
	}

	/** A letter from the user in a message group (MessageApi/replyForLocalStorage's work); the others get it pushed. */
	public synchronized JsonObject addLetter(int listId, int fromUid, String content) {
		Map<String, String> form = new HashMap<>();
		form.put("content", content);
		return MessageEndpoints.addLetter(this, find("pl_groups", listId), user(fromUid), form);
	}

	/**
	 * The one place pushes leave from: {"type":type,"data":data} on the topic IMService subscribes
	 * (uid_<uid>, topic_school_parent_<schoolId>, topic_all_parent). Nothing is sent while no broker runs.
	 */
	public void publish(String topic, String type, JsonElement data) {
		if (publisher == null) {
			return;
		}
		JsonObject push = new JsonObject();
		push.addProperty("type", type);
		push.add("data", data);
		try {
			MqttMessage m = new MqttMessage(push.toString().getBytes(StandardCharsets.UTF_8));
			m.setQos(1);
			publisher.publish(topic, m);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void on(String moduleMethod, Endpoint endpoint) {
		endpoints.put(moduleMethod, endpoint);
	}

	/** A page at "host/path"; a path ending in "/" takes every address under it. */
	public void page(String hostPath, Page page) {
		pages.put(hostPath, page);
	}

	/** Where the pages of a host the code names are served here (the value for its address setting). */
	public String pageUrl(String host) {
		return url() + "/web/" + host;
	}

	/** A page address the code or the data names (http://host/path), as served here. */
	public String pageAddress(String address) {
		return address.replaceFirst("^https?://", url() + "/web/");
	}

	/** Issues a token for the user. */
	public String issueToken(int uid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, uid);
		return token;
	}

	/** Every token issued so far expires: the next call with one is refused with 10004. */
	public void expireTokens() {
		tokens.replaceAll((t, uid) -> -uid);
	}

	public JsonObject user(int id) {
		return find("users", id);
	}

	public JsonObject find(String table, int id) {
		for (JsonElement e : state.getAsJsonArray(table)) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	public JsonArray table(String name) {
		if (!state.has(name)) {
			state.add(name, new JsonArray());
		}
		return state.getAsJsonArray(name);
	}

	/** The next free id of a table. */
	public int nextId(String table) {
		int max = 0;
		for (JsonElement e : table(table)) {
			max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
		}
		return max + 1;
	}

	/** The verification code last "sent" to the phone by TrustApp/sendMobileVerify, null when none is pending. */
	public synchronized String verifyCode(String phone) {
		JsonElement code = verifyCodes().get(phone);
		return code == null ? null : code.getAsString();
	}

	/** Pending verification codes: phone → code. */
	JsonObject verifyCodes() {
		if (!state.has("verify_codes")) {
			state.add("verify_codes", new JsonObject());
		}
		return state.getAsJsonObject("verify_codes");
	}

	/** 上传的文件：key → base64（七牛上传、附件、头像），/uploads/key 取回 */
	JsonObject uploads() {
		if (!state.has("uploads")) {
			state.add("uploads", new JsonObject());
		}
		return state.getAsJsonObject("uploads");
	}

	/** Requests to join an org (OrganizationApi/DoJoinCompany): {id, org_id, uid, user_name, status:"pending", timestamp}. */
	public synchronized JsonArray joinRequests() {
		return table("join_requests").deepCopy();
	}

	/** Registration applications by free text (TrustApp/register apply_type 1), waiting for review. */
	public synchronized JsonArray applications() {
		return table("applications").deepCopy();
	}

	/** The newest version the server holds (SquareApi/detectNewVersion). */
	public synchronized void setVersion(String name, String description) {
		JsonObject v = new JsonObject();
		v.addProperty("version_name", name);
		v.addProperty("description", description);
		state.add("version", v);
	}

	/**
	 * A post in an org's timeline (cateId 1 消息、2 通知、3 作业、4 活动) by uid: every other member of the org
	 * gets one more unread of its data type. Returns the post's id (also its collect_id).
	 */
	public synchronized int addPost(int orgId, int cateId, int uid, String content) {
		JsonObject p = new JsonObject();
		int id = nextId("weibos");
		p.addProperty("id", id);
		p.addProperty("org_id", orgId);
		p.addProperty("cateid", cateId);
		p.addProperty("uid", uid);
		p.addProperty("content", content);
		p.addProperty("timestamp", System.currentTimeMillis() / 1000);
		p.addProperty("from", 2);
		p.add("likes", new JsonArray());
		p.addProperty("comment", 0);
		table("weibos").add(p);
		for (JsonElement e : table("users")) {
			JsonObject u = e.getAsJsonObject();
			int member = u.get("id").getAsInt();
			if (member != uid && u.getAsJsonArray("org_ids").contains(new JsonPrimitive(orgId))) {
				JsonObject row = unreadRow(member, orgId, dataType(cateId));
				row.addProperty("unread_count", row.get("unread_count").getAsInt() + 1);
				if (PUSH_TYPES[cateId] != null) {
					publish("uid_" + member, PUSH_TYPES[cateId], new JsonPrimitive(id));
				}
			}
		}
		return id;
	}

	/**
	 * A news item of the seed school: each of the school's users gets one more unread school news (data type 4,
	 * under the user's default org) and the school's topic gets the push. Returns its id.
	 */
	public synchronized int addSchoolNews(String subject, String content) {
		JsonObject n = new JsonObject();
		int id = nextId("school_news");
		int schoolId = state.getAsJsonObject("school").get("id").getAsInt();
		n.addProperty("id", id);
		n.addProperty("school_id", schoolId);
		n.addProperty("subject", subject);
		n.addProperty("content", content);
		n.addProperty("timestamp", System.currentTimeMillis() / 1000);
		table("school_news").add(n);
		for (JsonElement e : table("users")) {
			JsonObject u = e.getAsJsonObject();
			JsonObject org = u.has("default_org_id") ? find("orgs", u.get("default_org_id").getAsInt()) : null;
			if (org != null && org.get("school_id").getAsInt() == schoolId) {
				JsonObject row = unreadRow(u.get("id").getAsInt(), org.get("id").getAsInt(), 4);
				row.addProperty("unread_count", row.get("unread_count").getAsInt() + 1);
			}
		}
		publish("topic_school_parent_" + schoolId, "schoolnews", new JsonPrimitive(id));
		return id;
	}

	/** 微博分类 cateid → 推送类型（消息无推送） */
	private static final String[] PUSH_TYPES = { null, null, "notice", "homework", "activity" };

	/** The user's unread count of a data type (BaseMessage.Type: 4 消息、5 通知、6 活动、7 作业) in an org. */
	public synchronized int unread(int uid, int orgId, int dataType) {
		return unreadRow(uid, orgId, dataType).get("unread_count").getAsInt();
	}

	/** The unread row of (uid, org, data type), added with 0 when missing. */
	JsonObject unreadRow(int uid, int orgId, int dataType) {
		for (JsonElement e : table("unread")) {
			JsonObject r = e.getAsJsonObject();
			if (r.get("uid").getAsInt() == uid && r.get("org_id").getAsInt() == orgId
					&& r.get("data_type").getAsInt() == dataType) {
				return r;
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("uid", uid);
		r.addProperty("org_id", orgId);
		r.addProperty("data_type", dataType);
		r.addProperty("unread_count", 0);
		table("unread").add(r);
		return r;
	}

	/** 微博分类 cateid → 新消息的 data_type */
	static int dataType(int cateId) {
		switch (cateId) {
		case 1:
			return 4;
		case 2:
			return 5;
		case 3:
			return 7;
		case 4:
			return 6;
		default:
			return 0;
		}
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/api/index.php/".length());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> form = new HashMap<>();
		if (type != null && type.startsWith("multipart/form-data")) {
			// 文本部分原样，文件部分为 base64（StatusesApi/upload、UserApi/updateFace）
			multipart(type, body).forEach((name, p) -> form.put(name,
					p.fileName == null ? p.text() : Base64.getEncoder().encodeToString(p.data)));
		} else {
			form.putAll(parseForm(body));
		}
		JsonObject reply;
		try {
			Endpoint endpoint = endpoints.get(path);
			if (endpoint == null) {
				throw new ApiError("00404", "no such endpoint: " + path);
			}
			String module = path.substring(0, path.indexOf('/'));
			JsonObject user = null;
			if (!module.equals("Oauth2") && !module.equals("TrustApp")) {
				Integer uid = tokens.get(form.get("access_token"));
				if (uid == null) {
					throw new ApiError("10005", "invalid token");
				}
				if (uid < 0) {
					throw new ApiError("10004", "token expired");
				}
				user = user(uid);
			}
			JsonElement result;
			synchronized (this) {
				result = endpoint.handle(form, user);
			}
			if (module.equals("Oauth2")) {
				reply = result.getAsJsonObject();
			} else {
				reply = new JsonObject();
				reply.addProperty("code", "00000");
				reply.add("result", result == null ? JsonNull.INSTANCE : result);
			}
		} catch (ApiError e) {
			reply = new JsonObject();
			reply.addProperty("code", e.code);
			reply.addProperty("message", e.getMessage());
		}
		send(ex, reply);
	}

	/** /web/host/path: a page set with page(), else the file stubs/server/web/host/path, else 404. */
	private void servePage(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/web/".length());
		String query = ex.getRequestURI().getRawQuery();
		Page page = pages.get(path);
		for (Map.Entry<String, Page> e : pages.entrySet()) {
			if (page == null && e.getKey().endsWith("/") && path.startsWith(e.getKey())) {
				page = e.getValue();
			}
		}
		byte[] body;
		String type = "text/html; charset=utf-8";
		int status = 200;
		java.nio.file.Path file = Paths.get("stubs/server/web").resolve(path).normalize();
		if (page != null) {
			synchronized (this) {
				body = page.render(parseForm(query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8)))
						.getBytes(StandardCharsets.UTF_8);
			}
		} else if (file.startsWith(Paths.get("stubs/server/web")) && Files.isRegularFile(file)) {
			body = Files.readAllBytes(file);
			type = path.endsWith(".html") ? type : "application/octet-stream";
		} else {
			status = 404;
			body = ("no such page: " + path).getBytes(StandardCharsets.UTF_8);
		}
		send(ex, status, type, body);
	}

	static void send(HttpExchange ex, JsonElement reply) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	/** multipart/form-data 的一部分：fileName 为文件名，文本部分为 null */
	static final class Part {
		final String fileName;
		final byte[] data;

		Part(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** multipart/form-data（serve、七牛上传、私信上传）：部分的 name → 部分；没有 boundary 时为空 */
	static Map<String, Part> multipart(String type, byte[] body) {
		Map<String, Part> parts = new LinkedHashMap<>();
		if (type == null || !type.contains("boundary=")) {
			return parts;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		// ISO-8859-1 一字节一字符，内容原样取回
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			String headers = head < 0 ? ""
					: new String(part.substring(0, head).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			String name = attr(headers, "name");
			if (name != null) {
				byte[] data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				parts.put(name, new Part(attr(headers, "filename"), data));
			}
		}
		return parts;
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static Map<String, String> parseForm(byte[] body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}

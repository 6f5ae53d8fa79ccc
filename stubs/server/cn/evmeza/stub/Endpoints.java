// Stand-in for the school platform's HTTP API: the endpoints the app's jobs call, each doing its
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
import java.util.Random;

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
			if (!MyEndpoints.md5Password(user).equals(form.get("password"))) {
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
						for (String key : new String[] { "user_name", "mobile", "sex", "usertype", "face", "email", "show_phone" }) {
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
						JsonObject app = e.getAsJsonObject().deepCopy();
						// 网页应用的地址指向替身的网页
						if (app.get("app_type").getAsInt() == 1) {
							app.addProperty("app_content", s.pageAddress(app.get("app_content").getAsString()));
						}
						list.add(app);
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
		registerTrustApp(s);
		registerOrganization(s);
	}

	/** 注册（TrustApp，不带 access_token）：验证码、邀请码、可选学校、三种注册 */
	static void registerTrustApp(SchoolServer s) {
		// 给手机号"发送"新的 6 位验证码（测试用 SchoolServer.verifyCode 读取）
		s.on("TrustApp/sendMobileVerify", (form, none) -> {
			String phone = form.get("identity");
			if (!validPhone(phone)) {
				throw new ApiError("00003", "invalid phone number");
			}
			s.verifyCodes().addProperty(phone, String.valueOf(100000 + RANDOM.nextInt(900000)));
			return new JsonPrimitive(true);
		});
		// 教师邀请码（1 开头）：有效为 1，否则 0
		s.on("TrustApp/checkInvite", (form, none) -> new JsonPrimitive(invite(s, form.get("invite"), "teacher") == null ? 0 : 1));
		// 亲属码（2 开头）：学生姓名，无效为 null
		s.on("TrustApp/getStudentNameByInvite", (form, none) -> {
			JsonObject code = invite(s, form.get("invite"), "relative");
			return code == null ? null : s.find("students", code.get("student_id").getAsInt()).get("name");
		});
		// 学校及其班级（有 class_code 的本校机构）
		s.on("TrustApp/getSchoolInfo", (form, none) -> {
			JsonObject school = s.state.getAsJsonObject("school");
			JsonObject info = new JsonObject();
			info.add("school_id", school.get("id"));
			info.add("school_code", school.get("code"));
			info.add("school_name", school.get("name"));
			JsonArray classes = new JsonArray();
			for (JsonObject org : classes(s, school.get("id").getAsInt())) {
				JsonObject c = new JsonObject();
				c.add("class_id", org.get("id"));
				c.add("class_code", org.get("class_code"));
				c.add("class_name", org.get("short_name"));
				classes.add(c);
			}
			info.add("class", classes);
			JsonArray list = new JsonArray();
			list.add(info);
			return list;
		});
		// 家长注册，回复 {"errcode":..}：apply_type 0 按学校班级直接开通（01，密码 888888），
		// 1 为填写学校班级的申请，待审核（00 + result true）；103 号码无效、101 验证码错、100 号码已注册、22 信息有误
		s.on("TrustApp/register", (form, none) -> {
			String mobile = form.get("mobile");
			String error = checkNewAccount(s, mobile, form.get("verify"));
			if (error != null) {
				return errcode(error);
			}
			if (intField(form, "apply_type") == 1) {
				for (String key : new String[] { "school_name", "class_name", "student_name", "parent_name" }) {
					if (form.get(key) == null || form.get(key).trim().isEmpty()) {
						return errcode("22");
					}
				}
				JsonObject a = new JsonObject();
				a.addProperty("id", s.nextId("applications"));
				for (String key : new String[] { "school_name", "class_name", "student_name", "parent_name",
						"teacher_name", "mobile" }) {
					a.addProperty(key, form.get(key) == null ? "" : form.get(key).trim());
				}
				a.addProperty("sex", intField(form, "sex"));
				a.addProperty("student_sex", intField(form, "student_sex"));
				a.addProperty("status", "pending");
				a.addProperty("timestamp", System.currentTimeMillis() / 1000);
				s.table("applications").add(a);
				// 验证码用掉
				s.verifyCodes().remove(mobile);
				JsonObject reply = errcode("00");
				reply.addProperty("result", true);
				return reply;
			}
			JsonObject school = s.state.getAsJsonObject("school");
			JsonObject org = s.find("orgs", intField(form, "class_id"));
			String studentName = form.get("student_name") == null ? "" : form.get("student_name").trim();
			String parentName = form.get("parent_name") == null ? "" : form.get("parent_name").trim();
			if (intField(form, "school_id") != school.get("id").getAsInt() || org == null
					|| !classes(s, school.get("id").getAsInt()).contains(org) || studentName.isEmpty()
					|| parentName.isEmpty()) {
				return errcode("22");
			}
			JsonObject parent = newParent(s, mobile, parentName, intField(form, "sex"), org.get("id").getAsInt());
			JsonObject student = null;
			for (JsonElement e : s.table("students")) {
				JsonObject st = e.getAsJsonObject();
				if (st.get("org_id").equals(org.get("id")) && st.get("name").getAsString().equals(studentName)) {
					student = st;
				}
			}
			if (student == null) {
				student = newStudent(s, studentName, intField(form, "student_sex"), org.get("id").getAsInt(), parent);
			}
			parent.add("student_id", student.get("id"));
			JsonObject reply = errcode("01");
			reply.add("uid", parent.get("id"));
			return reply;
		});
		// 亲属码注册：成为该学生的家长，密码 888888；失败抛错（界面只提示"注册失败"）
		s.on("TrustApp/registerByInvite", (form, none) -> {
			String mobile = form.get("mobile");
			String error = checkNewAccount(s, mobile, form.get("verify"));
			if ("103".equals(error)) {
				throw new ApiError("00003", "invalid phone number");
			} else if ("101".equals(error)) {
				throw new ApiError("00003", "wrong verification code");
			} else if ("100".equals(error)) {
				throw new ApiError("00103", "phone number already registered");
			}
			JsonObject code = invite(s, form.get("invite"), "relative");
			if (code == null) {
				throw new ApiError("00003", "invalid invitation code");
			}
			String name = form.get("name") == null ? "" : form.get("name").trim();
			if (name.isEmpty()) {
				throw new ApiError("00003", "name is empty");
			}
			JsonObject student = s.find("students", code.get("student_id").getAsInt());
			JsonObject parent = newParent(s, mobile, name, intField(form, "sex"), student.get("org_id").getAsInt());
			parent.add("student_id", student.get("id"));
			// 亲属码只能用一次
			code.add("used_by", parent.get("id"));
			JsonObject reply = new JsonObject();
			reply.add("uid", parent.get("id"));
			return reply;
		});
		// 教师邀请码注册：在老师的班级登记学生及其家长，回复 {"errcode":..}：01 成功（密码 888888），
		// 103 邀请码不正确、102 班级不存在，其余同 register
		s.on("TrustApp/registerParentByInvite", (form, none) -> {
			String mobile = form.get("mobile");
			String error = checkNewAccount(s, mobile, form.get("verify"));
			if (error != null) {
				return errcode(error);
			}
			JsonObject code = invite(s, form.get("invite"), "teacher");
			if (code == null) {
				return errcode("103");
			}
			JsonObject org = s.find("orgs", code.get("org_id").getAsInt());
			if (org == null) {
				return errcode("102");
			}
			String studentName = form.get("student_name") == null ? "" : form.get("student_name").trim();
			String parentName = form.get("parent_name") == null ? "" : form.get("parent_name").trim();
			if (studentName.isEmpty() || parentName.isEmpty()) {
				return errcode("22");
			}
			JsonObject parent = newParent(s, mobile, parentName, intField(form, "sex"), org.get("id").getAsInt());
			JsonObject student = newStudent(s, studentName, intField(form, "student_sex"), org.get("id").getAsInt(), parent);
			parent.add("student_id", student.get("id"));
			JsonObject reply = errcode("01");
			reply.add("uid", parent.get("id"));
			return reply;
		});
	}

	/** 机构：创建（创建者为成员）、按名称搜索、申请加入 */
	static void registerOrganization(SchoolServer s) {
		// 回复创建者（User），新机构在其 organizations 中；check_apply 1 为加入需审核
		s.on("OrganizationApi/CreateCompany", (form, user) -> {
			String name = form.get("company_name") == null ? "" : form.get("company_name").trim();
			String shortName = form.get("short_name") == null ? "" : form.get("short_name").trim();
			if (name.isEmpty() || shortName.isEmpty()) {
				throw new ApiError("00003", "organization name is empty");
			}
			for (JsonElement e : s.table("orgs")) {
				if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
					throw new ApiError("00102", "organization name exists");
				}
			}
			JsonObject org = new JsonObject();
			org.addProperty("id", s.nextId("orgs"));
			org.addProperty("name", name);
			org.addProperty("short_name", shortName);
			org.addProperty("school_id", 0);
			org.addProperty("school_name", "");
			org.addProperty("org_type", 0);
			org.addProperty("check_apply", intField(form, "check_apply") == 1 ? 1 : 0);
			org.add("creator_uid", user.get("id"));
			s.table("orgs").add(org);
			user.getAsJsonArray("org_ids").add(org.get("id"));
			if (!user.has("default_org_id") || user.get("default_org_id").getAsInt() == 0) {
				user.add("default_org_id", org.get("id"));
			}
			return userJson(s, user);
		});
		// 全名或简称含关键字的机构，id 大的在前；max_id 为已显示的最后一个 id，每页 count 条（缺省 10）
		s.on("OrganizationApi/SearchCompany", (form, user) -> {
			String key = form.get("company_name") == null ? "" : form.get("company_name").trim();
			int max = intField(form, "max_id");
			int count = form.containsKey("count") ? intField(form, "count") : 10;
			List<JsonObject> found = new ArrayList<>();
			for (JsonElement e : s.table("orgs")) {
				JsonObject org = e.getAsJsonObject();
				String shortName = org.has("short_name") ? org.get("short_name").getAsString() : "";
				if (!key.isEmpty() && (org.get("name").getAsString().contains(key) || shortName.contains(key))
						&& (max <= 0 || org.get("id").getAsInt() < max)) {
					found.add(org);
				}
			}
			found.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
			JsonArray list = new JsonArray();
			for (JsonObject org : found.subList(0, Math.min(count, found.size()))) {
				list.add(org);
			}
			return list;
		});
		// 申请加入：无需审核（check_apply 0）时直接加入并回复 1，否则记下待审核的申请并回复 0
		s.on("OrganizationApi/DoJoinCompany", (form, user) -> {
			JsonObject org = org(s, intField(form, "company_id"));
			if (user.getAsJsonArray("org_ids").contains(org.get("id"))) {
				throw new ApiError("00003", "already a member");
			}
			if (org.has("check_apply") && org.get("check_apply").getAsInt() == 0) {
				user.getAsJsonArray("org_ids").add(org.get("id"));
				if (!user.has("default_org_id") || user.get("default_org_id").getAsInt() == 0) {
					user.add("default_org_id", org.get("id"));
				}
				return new JsonPrimitive(1);
			}
			String name = form.get("user_name") == null ? "" : form.get("user_name").trim();
			JsonObject request = null;
			for (JsonElement e : s.table("join_requests")) {
				JsonObject r = e.getAsJsonObject();
				if (r.get("org_id").equals(org.get("id")) && r.get("uid").equals(user.get("id"))
						&& r.get("status").getAsString().equals("pending")) {
					request = r;
				}
			}
			if (request == null) {
				request = new JsonObject();
				request.addProperty("id", s.nextId("join_requests"));
				request.add("org_id", org.get("id"));
				request.add("uid", user.get("id"));
				request.addProperty("status", "pending");
				s.table("join_requests").add(request);
			}
			request.addProperty("user_name", name.isEmpty() ? user.get("user_name").getAsString() : name);
			request.addProperty("timestamp", System.currentTimeMillis() / 1000);
			return new JsonPrimitive(0);
		});
	}

	private static final Random RANDOM = new Random();

	/** 学校列表文件：每所学校一项 City（ckey 区域 id、cname 学校名、sch_id 学校 id） */
	/** 各区的学校：种子学校和 other_schools */
	static JsonArray schoolHeader(SchoolServer s) {
		JsonArray schools = new JsonArray();
		schools.add(s.state.getAsJsonObject("school"));
		schools.addAll(s.table("other_schools"));
		JsonArray list = new JsonArray();
		for (JsonElement e : schools) {
			JsonObject school = e.getAsJsonObject();
			JsonObject city = new JsonObject();
			city.add("ckey", school.get("zone_id"));
			city.add("cname", school.get("name"));
			city.add("sch_id", school.get("id"));
			list.add(city);
		}
		return list;
	}

	/** 学校的班级：属于该校、有班级码的机构 */
	static List<JsonObject> classes(SchoolServer s, int schoolId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.table("orgs")) {
			JsonObject org = e.getAsJsonObject();
			if (org.has("school_id") && org.get("school_id").getAsInt() == schoolId && org.has("class_code")) {
				list.add(org);
			}
		}
		return list;
	}

	/** 有效（未用过）的某类邀请码（teacher / relative），没有为 null */
	static JsonObject invite(SchoolServer s, String code, String kind) {
		for (JsonElement e : s.table("invites")) {
			JsonObject i = e.getAsJsonObject();
			if (code != null && i.get("code").getAsString().equalsIgnoreCase(code.trim())
					&& i.get("kind").getAsString().equals(kind) && !i.has("used_by")) {
				return i;
			}
		}
		return null;
	}

	static boolean validPhone(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** 新账号的检查，通过为 null，否则为 errcode：103 号码无效、101 验证码错、100 号码已注册 */
	static String checkNewAccount(SchoolServer s, String mobile, String verify) {
		if (!validPhone(mobile)) {
			return "103";
		}
		String code = s.verifyCode(mobile);
		if (code == null || verify == null || !code.equals(verify.trim())) {
			return "101";
		}
		if (byMobile(s, mobile) != null) {
			return "100";
		}
		return null;
	}

	static JsonObject errcode(String code) {
		JsonObject reply = new JsonObject();
		reply.addProperty("errcode", code);
		return reply;
	}

	/** 新家长账号，登录密码 888888，加入班级；其手机号的验证码用掉 */
	static JsonObject newParent(SchoolServer s, String mobile, String name, int sex, int orgId) {
		// 验证码用掉
		s.verifyCodes().remove(mobile);
		JsonObject u = new JsonObject();
		int id = s.nextId("users");
		u.addProperty("id", id);
		u.addProperty("usercode", String.format("P%04d", id));
		u.addProperty("accountcode", String.format("A%04d", id));
		u.addProperty("user_name", name);
		u.addProperty("mobile", mobile);
		u.addProperty("password", "888888");
		u.addProperty("usertype", "P");
		u.addProperty("sex", sex);
		u.addProperty("default_org_id", orgId);
		JsonArray orgs = new JsonArray();
		orgs.add(orgId);
		u.add("org_ids", orgs);
		u.addProperty("inited", 1);
		s.table("users").add(u);
		return u;
	}

	static JsonObject newStudent(SchoolServer s, String name, int sex, int orgId, JsonObject parent) {
		JsonObject st = new JsonObject();
		st.addProperty("id", s.nextId("students"));
		st.addProperty("name", name);
		st.addProperty("sex", sex);
		st.addProperty("org_id", orgId);
		st.add("parent_id", parent.get("id"));
		s.table("students").add(st);
		return st;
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
		JsonObject p = FeedEndpoints.post(s, intField(form, "id"));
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
		w.addProperty("face", face(author));
		w.add("content", p.get("content"));
		w.addProperty("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000)));
		w.addProperty("timestamp", time);
		w.add("from", p.get("from"));
		w.add("cateid", p.get("cateid"));
		w.addProperty("data_type", SchoolServer.dataType(p.get("cateid").getAsInt()));
		// 分享的招聘、供应/需求、活动、政策
		w.addProperty("reltype", p.has("reltype") ? p.get("reltype").getAsInt() : 0);
		w.addProperty("relevancy", p.has("relevancy") ? p.get("relevancy").getAsInt() : 0);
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
		FeedEndpoints.decorate(s, p, w, viewer);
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
				"email", "usertype", "default_org_id", "inited", "signature", "growup_isonoff" }) {
			if (u.has(key)) {
				j.add(key, u.get(key));
			}
		}
		JsonArray orgs = new JsonArray();
		for (JsonElement id : u.getAsJsonArray("org_ids")) {
			orgs.add(s.find("orgs", id.getAsInt()));
		}
		j.add("organizations", orgs);
		j.add("categorys", s.table("weibo_categorys"));
		if (u.has("student_id")) {
			JsonObject st = s.find("students", u.get("student_id").getAsInt());
			JsonObject student = new JsonObject();
			student.add("student_id", st.get("id"));
			student.add("student_name", st.get("name"));
			if (st.has("face")) {
				student.add("face", st.get("face"));
			}
			j.add("default_student", student);
		}
		return j;
	}

	static int intField(Map<String, String> form, String key) {
		String v = form.get(key);
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	/** 头像地址，没有时为空 */
	static String face(JsonObject u) {
		return u.has("face") ? u.get("face").getAsString() : "";
	}

	/** 一条评论（阅读、好习惯的评论列表与新评论的回复） */
	static JsonObject commentJson(SchoolServer s, JsonObject c) {
		JsonObject u = s.user(c.get("uid").getAsInt());
		JsonObject j = new JsonObject();
		j.add("comment_id", c.get("id"));
		j.add("content", c.get("content"));
		j.add("uid", c.get("uid"));
		j.add("uname", u.get("user_name"));
		j.addProperty("face", face(u));
		j.add("timestamp", c.get("timestamp"));
		j.add("reply_comment_id", c.get("reply_comment_id"));
		return j;
	}

	/** 每页条数：表单的 count，缺省 10 */
	static int count(Map<String, String> form) {
		return form.containsKey("count") ? intField(form, "count") : 10;
	}

	/** 新的（id 大的）在前：比 since_id 新、比 max_id 旧（max_id 为 0 时不限），最多 count 条（缺省 10） */
	static List<JsonObject> page(List<JsonObject> rows, Map<String, String> form) {
		int since = intField(form, "since_id"), max = intField(form, "max_id");
		rows.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject r : rows) {
			int id = r.get("id").getAsInt();
			if (list.size() < count(form) && id > since && (max <= 0 || id < max)) {
				list.add(r);
			}
		}
		return list;
	}

	/** 表单中附件 json 数组（pic、voice、file、video）合成的 type_data */
	static JsonArray typeData(Map<String, String> form, String... keys) {
		JsonArray typeData = new JsonArray();
		for (String key : keys) {
			String json = form.get(key);
			if (json != null && json.trim().startsWith("[")) {
				typeData.addAll(JsonParser.parseString(json).getAsJsonArray());
			}
		}
		return typeData;
	}
}

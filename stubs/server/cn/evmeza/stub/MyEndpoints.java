// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (我的：资料、设置、钱包), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

import static cn.evmeza.stub.Endpoints.byUsercode;
import static cn.evmeza.stub.Endpoints.intField;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class MyEndpoints {

	private MyEndpoints() {
	}

	static void register(SchoolServer s) {
		registerBilling(s);
		// 修改资料：姓名不能为空
		s.on("UserApi/update", (form, user) -> {
			String name = form.get("user_name") == null ? "" : form.get("user_name").trim();
			if (name.isEmpty()) {
				throw new SchoolServer.ApiError("00003", "name is empty");
			}
			user.addProperty("user_name", name);
			user.addProperty("email", form.get("email") == null ? "" : form.get("email"));
			user.addProperty("sex", intField(form, "sex"));
			user.addProperty("signature", form.get("mood") == null ? "" : form.get("mood"));
			return Endpoints.userJson(s, user);
		});
		// 换头像：multipart 的 Filedata 存进 uploads（/uploads/ 取回），用户的 face 改为它的地址并回复该地址；
		// 带 uid 时为该用户（updateParentFace）
		s.on("UserApi/updateFace", (form, user) -> {
			JsonObject u = form.containsKey("uid") ? s.user(intField(form, "uid")) : user;
			if (!form.containsKey("Filedata") || u == null) {
				throw new SchoolServer.ApiError("00003", "no file");
			}
			String key = "face" + u.get("id").getAsInt() + "_" + java.util.UUID.randomUUID().toString().replace("-", "") + ".jpg";
			s.uploads().addProperty(key, form.get("Filedata"));
			u.addProperty("face", s.url() + "/uploads/" + key);
			return u.get("face");
		});
		// 成长动态提醒开关
		s.on("CareApi/SetGrowUpOnOff", (form, user) -> {
			if (intField(form, "uid") != user.get("id").getAsInt()) {
				throw new SchoolServer.ApiError("00003", "invalid parameter");
			}
			user.addProperty("growup_isonoff", intField(form, "isOnOff") == 1 ? 1 : 0);
			return new JsonPrimitive(true);
		});
		// 邀请注册：孩子的亲属码（2 开头），还没有未用的就新建一个；回复 {"invite":..}
		s.on("TrustApp/sendInvite", (form, none) -> {
			JsonObject student = s.find("students", intField(form, "student_id"));
			if (student == null || !student.get("parent_id").equals(new JsonPrimitive(intField(form, "uid")))) {
				throw new SchoolServer.ApiError("00003", "no such student");
			}
			JsonObject code = null;
			int max = 2000;
			for (JsonElement e : s.table("invites")) {
				JsonObject i = e.getAsJsonObject();
				if (i.get("kind").getAsString().equals("relative")) {
					max = Math.max(max, Integer.parseInt(i.get("code").getAsString()));
					if (i.get("student_id").equals(student.get("id")) && !i.has("used_by")) {
						code = i;
					}
				}
			}
			if (code == null) {
				code = new JsonObject();
				code.addProperty("code", String.valueOf(max + 1));
				code.addProperty("kind", "relative");
				code.add("uid", student.get("parent_id"));
				code.add("student_id", student.get("id"));
				s.table("invites").add(code);
			}
			JsonObject reply = new JsonObject();
			reply.add("invite", code.get("code"));
			return reply;
		});
		registerPassword(s);
		// 常用小妙招（我的 → WebActivity）：s=/Idea/index/uid/用户/company_id/机构，列出 help_tips
		s.page("load.school.example/mobile/index.php", query -> {
			String[] path = query.getOrDefault("s", "").split("/");
			JsonObject u = path.length > 4 && path[3].equals("uid") ? s.user(Integer.parseInt(path[4])) : null;
			if (u == null) {
				return FindEndpoints.html("常用小妙招", "<p>没有这个用户</p>");
			}
			StringBuilder body = new StringBuilder("<p>").append(u.get("user_name").getAsString()).append("，您好</p><ol>");
			for (JsonElement tip : s.table("help_tips")) {
				body.append("<li>").append(tip.getAsString()).append("</li>");
			}
			return FindEndpoints.html("常用小妙招", body.append("</ol>").toString());
		});
	}

	/** 修改密码：给已注册的手机号"发送"验证码，校验通过后才能设新密码（md5） */
	static void registerPassword(SchoolServer s) {
		s.on("TrustApp/sendVerifyForPwd", (form, none) -> {
			String phone = form.get("identity");
			if (Endpoints.byMobile(s, phone) == null) {
				throw new SchoolServer.ApiError("00001", "account does not exist");
			}
			s.verifyCodes().addProperty(phone, String.valueOf(100000 + new java.util.Random().nextInt(900000)));
			return new JsonPrimitive(true);
		});
		s.on("TrustApp/checkVerifyForPwd", (form, none) -> {
			String phone = form.get("identity");
			String code = s.verifyCode(phone);
			if (code == null || !code.equals(form.get("verify"))) {
				throw new SchoolServer.ApiError("00003", "wrong verification code");
			}
			s.verifyCodes().remove(phone);
			Endpoints.byMobile(s, phone).addProperty("pwd_verified", true);
			return new JsonPrimitive(true);
		});
		s.on("TrustApp/updatePassword", (form, none) -> {
			JsonObject u = Endpoints.byMobile(s, form.get("identity"));
			String pwd = form.get("password");
			if (u == null || u.remove("pwd_verified") == null) {
				throw new SchoolServer.ApiError("00003", "not verified");
			}
			if (pwd == null || !pwd.matches("[0-9a-f]{32}")) {
				throw new SchoolServer.ApiError("00003", "invalid password");
			}
			u.addProperty("password_md5", pwd);
			return new JsonPrimitive(true);
		});
	}

	/** 二维码图片：占位的 PNG（白底上一块黑方块） */
	static void qrCode(HttpExchange ex) throws IOException {
		// Every call gets the same 168×168 picture: a black square on white, whatever the request
		// asks for. Unlike a real QR code endpoint, the image holds no readable code, so a scanner
		// decodes nothing from it.
		BufferedImage img = new BufferedImage(168, 168, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 168, 168);
		g.setColor(Color.BLACK);
		g.fillRect(16, 16, 136, 136);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		SchoolServer.send(ex, 200, "image/png", png.toByteArray());
	}

	/** 登录时比对的 md5(密码)：改过密码的用 password_md5 */
	static String md5Password(JsonObject user) {
		return user.has("password_md5") ? user.get("password_md5").getAsString()
				: SchoolServer.md5(user.get("password").getAsString());
	}

	/**
	 * 钱包（BillingApi）：支付账户 pay_accounts {code, name, email, entrance 登录密码, sealant 支付密码, balance}，
	 * 用户的 pay_account 为绑定的账户代码；收支 in_expense {id, accountcode, time, type 1 支出 2 收入, inmoney,
	 * outmoney, state, remark}。充值只生成未付款（state 0）的收入记录，付款由测试自己调用 markPaid。
	 * 回复 {"errcode":0,...}；215 账号不存在、204 错误的金额、101 账户代码已存在。
	 */
	public static void registerBilling(SchoolServer s) {
		s.on("BillingApi/GetBalance", (form, user) -> {
			JsonObject acc = payAccount(s, form.get("accountcode"));
			if (acc == null) {
				return errcode(215);
			}
			JsonObject reply = errcode(0);
			reply.add("sparefee", acc.get("balance"));
			return reply;
		});
		// 新的在前，page 从 0 起，每页 pagesize 条
		s.on("BillingApi/GetInExpense", (form, user) -> {
			String code = form.get("accountcode");
			if (payAccount(s, code) == null) {
				return errcode(215);
			}
			List<JsonObject> rows = new ArrayList<>();
			for (JsonElement e : s.table("in_expense")) {
				if (e.getAsJsonObject().get("accountcode").getAsString().equals(code)) {
					rows.add(e.getAsJsonObject());
				}
			}
			rows.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
			int size = Math.max(1, intField(form, "pagesize")), from = intField(form, "page") * size;
			JsonArray list = new JsonArray();
			for (int i = Math.max(0, from); i < Math.min(rows.size(), from + size); i++) {
				list.add(rows.get(i));
			}
			JsonObject reply = errcode(0);
			reply.addProperty("allcount", rows.size());
			reply.add("list", list);
			return reply;
		});
		// 支付宝：生成未付款订单，orderinfo 交给 PayTask
		s.on("BillingApi/Recharge", (form, user) -> {
			JsonObject order = newOrder(s, form, "支付宝充值");
			if (order.has("errcode")) {
				return order;
			}
			JsonObject reply = errcode(0);
			// The order string carries only out_trade_no and total_fee. Alipay's PayTask expects
			// an order string from the merchant that also carries the partner and seller fields
			// and is signed with sign and sign_type, so this string has none of what the real
			// payment service checks.
			reply.addProperty("orderinfo", "out_trade_no=\"" + order.get("id").getAsString() + "\"&total_fee=\""
					+ order.get("inmoney").getAsInt() + "\"");
			return reply;
		});
		// 微信：生成未付款订单，orderspec 为 PayReq 的各字段
		s.on("BillingApi/RechargeWeixin", (form, user) -> {
			JsonObject order = newOrder(s, form, "微信充值");
			if (order.has("errcode")) {
				return order;
			}
			JsonObject spec = new JsonObject();
			// appid and partnerid are fixed text here, and prepayid is the local order id. WeChat
			// Pay's PayReq instead carries the merchant's registered app and partner ids and a
			// prepay id that WeChat's unified-order API issues.
			spec.addProperty("appid", "wx-standin");
			spec.addProperty("partnerid", "standin");
			spec.addProperty("prepayid", order.get("id").getAsString());
			spec.addProperty("package", "Sign=WXPay");
			spec.addProperty("noncestr", Integer.toHexString(order.get("id").getAsInt()));
			spec.addProperty("timestamp", order.get("time").getAsString());
			// The sign here is the MD5 of the order object's JSON. WeChat Pay instead signs the
			// sorted key=value fields of the request together with the merchant's API key, so a
			// client that checks the signature finds no valid one.
			spec.addProperty("sign", SchoolServer.md5(order.toString()));
			JsonObject reply = errcode(0);
			reply.addProperty("orderspec", spec.toString());
			return reply;
		});
		// 注册支付账户并绑定到用户；用户已绑定别的账户时只注册（errcode 1001）
		s.on("BillingApi/RegisterUser", (form, user) -> {
			String code = form.get("accountcode");
			JsonObject reply = new JsonObject();
			if (code == null || !code.matches("[A-Za-z0-9_]+") || payAccount(s, code) != null) {
				reply.addProperty("result", false);
				reply.addProperty("errcode", 101);
				return reply;
			}
			JsonObject acc = new JsonObject();
			acc.addProperty("code", code);
			for (String key : new String[] { "username", "email", "entrance", "sealant" }) {
				acc.addProperty(key, form.get(key) == null ? "" : form.get(key));
			}
			acc.addProperty("balance", 0);
			s.table("pay_accounts").add(acc);
			JsonObject owner = byUsercode(s, form.get("usercode"));
			if (owner == null || owner.has("pay_account")) {
				reply.addProperty("result", false);
				reply.addProperty("errcode", 1001);
				return reply;
			}
			owner.addProperty("pay_account", code);
			reply.addProperty("result", true);
			return reply;
		});
		// 绑定：账户存在且登录密码正确
		s.on("BillingApi/BindPayAccount", (form, user) -> {
			JsonObject acc = payAccount(s, form.get("accountcode"));
			JsonObject owner = byUsercode(s, form.get("usercode"));
			if (acc == null || owner == null || !acc.get("entrance").getAsString().equals(form.get("password"))) {
				return new JsonPrimitive(false);
			}
			owner.addProperty("pay_account", acc.get("code").getAsString());
			return new JsonPrimitive(true);
		});
		s.on("BillingApi/UnBindPayAccount", (form, user) -> {
			JsonObject owner = byUsercode(s, form.get("usercode"));
			return new JsonPrimitive(owner != null && owner.remove("pay_account") != null);
		});
	}

	/** 未付款的充值订单（收入记录），金额不对或账户不存在时为 {"errcode":..} */
	private static JsonObject newOrder(SchoolServer s, Map<String, String> form, String remark) {
		String code = form.get("accountcode");
		if (payAccount(s, code) == null) {
			return errcode(215);
		}
		int amount;
		try {
			amount = Integer.parseInt(form.get("amount"));
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (amount <= 0) {
			return errcode(204);
		}
		JsonObject order = new JsonObject();
		order.addProperty("id", s.nextId("in_expense"));
		order.addProperty("accountcode", code);
		order.addProperty("time", System.currentTimeMillis() / 1000);
		order.addProperty("type", 2);
		order.addProperty("inmoney", amount);
		order.addProperty("outmoney", 0);
		order.addProperty("state", 0);
		order.addProperty("remark", remark);
		s.table("in_expense").add(order);
		return order;
	}

	static JsonObject errcode(int code) {
		JsonObject reply = new JsonObject();
		reply.addProperty("errcode", code);
		return reply;
	}

	static JsonObject payAccount(SchoolServer s, String code) {
		for (JsonElement e : s.table("pay_accounts")) {
			if (e.getAsJsonObject().get("code").getAsString().equals(code)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The account's recharge orders not paid yet, oldest first: their ids. */
	public static List<String> unpaidOrders(SchoolServer s, String accountCode) {
		List<String> ids = new ArrayList<>();
		synchronized (s) {
			for (JsonElement e : s.table("in_expense")) {
				JsonObject r = e.getAsJsonObject();
				if (r.get("accountcode").getAsString().equals(accountCode) && r.get("type").getAsInt() == 2
						&& r.get("state").getAsInt() == 0) {
					ids.add(r.get("id").getAsString());
				}
			}
		}
		return ids;
	}

	/** Marks a recharge order paid (the test's own call): its amount goes to the account's balance. */
	public static void markPaid(SchoolServer s, String orderId) {
		synchronized (s) {
			for (JsonElement e : s.table("in_expense")) {
				JsonObject r = e.getAsJsonObject();
				if (r.get("id").getAsString().equals(orderId) && r.get("state").getAsInt() == 0) {
					r.addProperty("state", 1);
					JsonObject acc = payAccount(s, r.get("accountcode").getAsString());
					acc.addProperty("balance", acc.get("balance").getAsInt() + r.get("inmoney").getAsInt());
				}
			}
		}
	}
}

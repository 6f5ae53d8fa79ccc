// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (发现：应用、空间、服务号、群组), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class FindEndpoints {

	private FindEndpoints() {
	}

	static void register(SchoolServer s) {
		registerPages(s);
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

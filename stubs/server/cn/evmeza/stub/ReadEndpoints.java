// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (阅读), each doing its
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

import static cn.evmeza.stub.Endpoints.commentJson;
import static cn.evmeza.stub.Endpoints.count;
import static cn.evmeza.stub.Endpoints.face;

/**
 * 阅读：read_books 为图书（班级书吧的书 owner_student 为 0，学生自己添加的书为该学生 id），
 * read_shelf 为学生书架上的一本书（id 即 bookshelf_id），写了书评即读完（read_finish 1，得金币），
 * read_comments 为书评的评论，read_categories 为图书分类。
 */
public final class ReadEndpoints {

	private ReadEndpoints() {
	}

	static void register(SchoolServer s) {
		s.on("ReadApi/GetBookCategory", (form, user) -> s.table("read_categories"));
		// 书架：id 大的在前，max_id 翻页；total 为书架上的书数和金币数
		s.on("ReadApi/GetBookShelf", (form, user) -> {
			int student = Endpoints.intField(form, "userid"), max = Endpoints.intField(form, "max_id");
			JsonArray data = new JsonArray();
			int gold = 0, books = 0;
			for (JsonObject row : shelf(s, student)) {
				gold += row.get("gold_count").getAsInt();
				books++;
				if (data.size() < count(form) && (max <= 0 || row.get("id").getAsInt() < max)) {
					data.add(shelfJson(s, row));
				}
			}
			JsonObject total = new JsonObject();
			total.addProperty("gold_count", gold);
			total.addProperty("readbooks", books);
			JsonObject reply = new JsonObject();
			reply.add("data", data);
			reply.add("total", total);
			return reply;
		});
		// 学生自己添加一本书（书名、字数必填）并放上书架
		s.on("ReadApi/AddBook", (form, user) -> {
			String name = form.get("bookname") == null ? "" : form.get("bookname").trim();
			int words;
			try {
				words = Integer.parseInt(form.get("word_number"));
			} catch (RuntimeException e) {
				throw new ApiError("00003", "invalid word count");
			}
			if (name.isEmpty() || words < 0) {
				throw new ApiError("00003", "invalid book");
			}
			JsonObject book = new JsonObject();
			book.addProperty("id", s.nextId("read_books"));
			book.addProperty("bookname", name);
			book.addProperty("word_number", words);
			book.addProperty("category", Endpoints.intField(form, "category"));
			book.addProperty("book_type", 1);
			book.addProperty("cover", form.get("cover") == null ? "[]" : form.get("cover"));
			book.add("org_id", org(s, form).get("id"));
			book.addProperty("owner_student", Endpoints.intField(form, "userid"));
			s.table("read_books").add(book);
			putOnShelf(s, book, Endpoints.intField(form, "userid"), book.get("org_id").getAsInt());
			return new JsonPrimitive(true);
		});
		// 改自己添加的书的书名、字数
		s.on("ReadApi/UpdateBookList", (form, user) -> {
			JsonObject book = s.find("read_books", Endpoints.intField(form, "bookid"));
			String name = form.get("bookname") == null ? "" : form.get("bookname").trim();
			if (book == null || book.get("owner_student").getAsInt() != studentOf(user) || name.isEmpty()) {
				throw new ApiError("00003", "invalid book");
			}
			book.addProperty("bookname", name);
			book.addProperty("word_number", Endpoints.intField(form, "word_number"));
			return new JsonPrimitive(true);
		});
		s.on("ReadApi/DeleteBookShelf", (form, user) -> {
			JsonObject row = ownRow(s, form, user);
			s.table("read_shelf").remove(row);
			return new JsonPrimitive(true);
		});
		// 写书评：这本书读完，得金币（每一万字 1 个，至少 1 个）
		s.on("ReadApi/AddBookReviews", (form, user) -> {
			writeReview(s, form, user);
			return new JsonPrimitive(true);
		});
		// 删除书评（阅读记录）：这本书回到未读
		s.on("ReadApi/DeleteReadDynamic", (form, user) -> {
			JsonObject row = ownRow(s, form, user);
			row.addProperty("read_finish", 0);
			row.addProperty("finished_time", 0);
			row.addProperty("gold_count", 0);
			row.remove("reviews");
			row.add("likes", new JsonArray());
			JsonArray comments = s.table("read_comments");
			for (int i = comments.size() - 1; i >= 0; i--) {
				if (comments.get(i).getAsJsonObject().get("shelf_id").equals(row.get("id"))) {
					comments.remove(i);
				}
			}
			return new JsonPrimitive(true);
		});
		// 机构里读完的书（书评），finished_time 大的在前，since_id / max_id 为 finished_time
		s.on("ReadApi/GetReadDynamic", (form, user) -> {
			int orgId = org(s, form).get("id").getAsInt();
			int since = Endpoints.intField(form, "since_id"), max = Endpoints.intField(form, "max_id");
			JsonArray list = new JsonArray();
			for (JsonObject row : finished(s, orgId, 0)) {
				int t = row.get("finished_time").getAsInt();
				if (list.size() < count(form) && t > since && (max <= 0 || t < max)) {
					list.add(dynamicJson(s, row, user));
				}
			}
			return list;
		});
		// 阅读银行：排名（机构内按读过的字数）、读书数、字数、金币和阅读记录
		s.on("ReadApi/GetReadingBankInit", (form, user) -> {
			int orgId = org(s, form).get("id").getAsInt(), student = Endpoints.intField(form, "userid");
			int max = Endpoints.intField(form, "max_id");
			JsonArray records = new JsonArray();
			int books = 0, words = 0, gold = 0;
			for (JsonObject row : finished(s, orgId, student)) {
				JsonObject book = s.find("read_books", row.get("book_id").getAsInt());
				books++;
				words += book.get("word_number").getAsInt();
				gold += row.get("gold_count").getAsInt();
				if (records.size() < count(form) && (max <= 0 || row.get("finished_time").getAsInt() < max)) {
					JsonObject r = new JsonObject();
					r.add("id", row.get("id"));
					r.add("bookid", book.get("id"));
					r.add("gold_count", row.get("gold_count"));
					r.add("bookname", book.get("bookname"));
					r.add("word_number", book.get("word_number"));
					r.add("format_word_count", book.get("word_number"));
					r.add("reviews", row.get("reviews"));
					r.add("finished_time", row.get("finished_time"));
					r.add("reviews_image", row.get("reviews_image"));
					r.add("mind_map", row.get("mind_map"));
					records.add(r);
				}
			}
			int ranking = 1;
			for (JsonElement e : s.table("students")) {
				int other = e.getAsJsonObject().get("id").getAsInt(), otherWords = 0;
				for (JsonObject row : finished(s, orgId, other)) {
					otherWords += s.find("read_books", row.get("book_id").getAsInt()).get("word_number").getAsInt();
				}
				ranking += other != student && otherWords > words ? 1 : 0;
			}
			JsonObject bank = new JsonObject();
			bank.addProperty("ReadRanking", ranking);
			bank.addProperty("ReadBooks", books);
			bank.addProperty("ReadWordCount", words);
			bank.addProperty("ReadGold", gold);
			bank.addProperty("format_word_count", String.valueOf(words));
			bank.add("ReadInfo", records);
			return bank;
		});
		s.on("ReadApi/LikeReadDynamic", (form, user) -> like(s, form, user, true));
		s.on("ReadApi/UnLikeReadDynamic", (form, user) -> like(s, form, user, false));
		// 书评的评论，id 大的在前，max_id 翻页
		s.on("ReadApi/GetComments", (form, user) -> {
			JsonObject row = review(s, Endpoints.intField(form, "bookshelf_id"));
			int max = Endpoints.intField(form, "max_id");
			JsonArray list = new JsonArray();
			for (JsonObject c : comments(s, row)) {
				if (list.size() < count(form) && (max <= 0 || c.get("id").getAsInt() < max)) {
					list.add(commentJson(s, c));
				}
			}
			return list;
		});
		// 赞过的人，按赞的先后；max_id 为已显示的最后一个人的 id
		s.on("ReadApi/GetLikes", (form, user) -> {
			JsonArray likes = review(s, Endpoints.intField(form, "bookshelf_id")).getAsJsonArray("likes");
			int max = Endpoints.intField(form, "max_id");
			boolean after = max <= 0;
			JsonArray list = new JsonArray();
			for (JsonElement uid : likes) {
				if (after && list.size() < count(form)) {
					JsonObject u = s.user(uid.getAsInt());
					JsonObject liker = new JsonObject();
					liker.add("id", uid);
					liker.add("uid", uid);
					liker.add("uname", u.get("user_name"));
					liker.addProperty("uface", face(u));
					list.add(liker);
				}
				after |= uid.getAsInt() == max;
			}
			return list;
		});
		s.on("ReadApi/CommentReadDynamic", (form, user) -> {
			JsonObject row = review(s, Endpoints.intField(form, "bookshelf_id"));
			String content = form.get("comment_content") == null ? "" : form.get("comment_content").trim();
			if (content.isEmpty()) {
				throw new ApiError("00003", "comment is empty");
			}
			JsonObject c = new JsonObject();
			c.addProperty("id", s.nextId("read_comments"));
			c.add("shelf_id", row.get("id"));
			c.add("uid", user.get("id"));
			c.addProperty("content", content);
			c.addProperty("reply_comment_id", Endpoints.intField(form, "reply_comment_id"));
			c.addProperty("timestamp", System.currentTimeMillis() / 1000);
			s.table("read_comments").add(c);
			JsonObject reply = new JsonObject();
			reply.add("comment", commentJson(s, c));
			reply.addProperty("comment_count", comments(s, row).size());
			return reply;
		});
		s.on("ReadApi/DeleteReadDynamicComment", (form, user) -> {
			JsonObject c = s.find("read_comments", Endpoints.intField(form, "id"));
			if (c == null || !c.get("uid").equals(user.get("id"))) {
				throw new ApiError("00003", "comment does not exist");
			}
			s.table("read_comments").remove(c);
			return new JsonPrimitive(true);
		});
		// 班级书吧：机构的某类图书，每页 count 本，page 从 1 开始
		s.on("ReadApi/GetBookBarList", (form, user) -> {
			int orgId = org(s, form).get("id").getAsInt(), category = Endpoints.intField(form, "category");
			int page = Math.max(1, Endpoints.intField(form, "page"));
			List<JsonObject> books = new ArrayList<>();
			for (JsonElement e : s.table("read_books")) {
				JsonObject b = e.getAsJsonObject();
				if (b.get("owner_student").getAsInt() == 0 && b.get("org_id").getAsInt() == orgId
						&& b.get("category").getAsInt() == category) {
					books.add(b);
				}
			}
			JsonArray list = new JsonArray();
			for (int i = (page - 1) * count(form); i < Math.min(books.size(), page * count(form)); i++) {
				list.add(bookJson(s, books.get(i)));
			}
			return list;
		});
		s.on("ReadApi/GetBookDetail", (form, user) -> {
			JsonObject book = s.find("read_books", Endpoints.intField(form, "bookid"));
			if (book == null) {
				throw new ApiError("00003", "book does not exist");
			}
			return bookJson(s, book);
		});
		// 书吧的书放上当前用户孩子的书架，已在书架上的不能再放
		s.on("ReadApi/AddToBookShelf", (form, user) -> {
			JsonObject book = s.find("read_books", Endpoints.intField(form, "bookid"));
			int student = studentOf(user);
			if (book == null) {
				throw new ApiError("00003", "book does not exist");
			}
			for (JsonObject row : shelf(s, student)) {
				if (row.get("book_id").equals(book.get("id"))) {
					throw new ApiError("00003", "already on the shelf");
				}
			}
			putOnShelf(s, book, student, org(s, form).get("id").getAsInt());
			return new JsonPrimitive(true);
		});
	}

	/** 测试用：学生书架上放一本新书，review 不为 null 时同时写好书评；返回 bookshelf_id */
	public static int addShelfBook(SchoolServer s, int studentId, String name, int words, String review) {
		synchronized (s) {
			JsonObject student = s.find("students", studentId);
			JsonObject book = new JsonObject();
			book.addProperty("id", s.nextId("read_books"));
			book.addProperty("bookname", name);
			book.addProperty("word_number", words);
			book.addProperty("category", 0);
			book.addProperty("book_type", 1);
			book.addProperty("cover", "[]");
			book.add("org_id", student.get("org_id"));
			book.addProperty("owner_student", studentId);
			s.table("read_books").add(book);
			JsonObject row = putOnShelf(s, book, studentId, student.get("org_id").getAsInt());
			if (review != null) {
				Map<String, String> form = new java.util.HashMap<>();
				form.put("bookid", row.get("id").getAsString());
				form.put("reviews", review);
				writeReview(s, form, s.user(student.get("parent_id").getAsInt()));
			}
			return row.get("id").getAsInt();
		}
	}

	/** 写书评：这本书读完，得金币（每一万字 1 个，至少 1 个） */
	private static void writeReview(SchoolServer s, Map<String, String> form, JsonObject user) {
		JsonObject row = s.find("read_shelf", Endpoints.intField(form, "bookid"));
		String reviews = form.get("reviews") == null ? "" : form.get("reviews").trim();
		if (row == null || row.get("student_id").getAsInt() != studentOf(user) || reviews.isEmpty()) {
			throw new ApiError("00003", "invalid review");
		}
		int finished = (int) (System.currentTimeMillis() / 1000);
		for (JsonElement e : s.table("read_shelf")) {
			finished = Math.max(finished, e.getAsJsonObject().get("finished_time").getAsInt() + 1);
		}
		int words = s.find("read_books", row.get("book_id").getAsInt()).get("word_number").getAsInt();
		row.addProperty("read_finish", 1);
		row.addProperty("finished_time", finished);
		row.addProperty("gold_count", Math.max(1, words / 10000));
		row.addProperty("reviews", reviews);
		row.addProperty("reviews_image", form.get("reviews_image") == null ? "[]" : form.get("reviews_image"));
		row.addProperty("mind_map", form.get("mind_map") == null ? "[]" : form.get("mind_map"));
		row.add("creater", user.get("id"));
		row.add("likes", new JsonArray());
	}

	private static JsonObject putOnShelf(SchoolServer s, JsonObject book, int studentId, int orgId) {
		JsonObject row = new JsonObject();
		row.addProperty("id", s.nextId("read_shelf"));
		row.add("book_id", book.get("id"));
		row.addProperty("student_id", studentId);
		row.addProperty("org_id", orgId);
		row.addProperty("create_time", System.currentTimeMillis() / 1000);
		row.addProperty("read_finish", 0);
		row.addProperty("finished_time", 0);
		row.addProperty("gold_count", 0);
		row.add("likes", new JsonArray());
		s.table("read_shelf").add(row);
		return row;
	}
	private static JsonObject org(SchoolServer s, Map<String, String> form) {
		return Endpoints.org(s, Endpoints.intField(form, "orgid"));
	}

	/** 用户（家长）的孩子，没有为 0 */
	private static int studentOf(JsonObject user) {
		return user.has("student_id") ? user.get("student_id").getAsInt() : 0;
	}

	/** 当前用户孩子书架上的 bookshelf_id 一本 */
	private static JsonObject ownRow(SchoolServer s, Map<String, String> form, JsonObject user) {
		JsonObject row = s.find("read_shelf", Endpoints.intField(form, "bookshelf_id"));
		if (row == null || row.get("student_id").getAsInt() != studentOf(user)
				|| Endpoints.intField(form, "uid") != studentOf(user)) {
			throw new ApiError("00003", "book is not on the shelf");
		}
		return row;
	}

	/** 写了书评的一本 */
	private static JsonObject review(SchoolServer s, int shelfId) {
		JsonObject row = s.find("read_shelf", shelfId);
		if (row == null || row.get("read_finish").getAsInt() != 1) {
			throw new ApiError("00022", "review does not exist");
		}
		return row;
	}

	/** 学生书架，id 大的在前 */
	private static List<JsonObject> shelf(SchoolServer s, int studentId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.table("read_shelf")) {
			if (e.getAsJsonObject().get("student_id").getAsInt() == studentId) {
				list.add(e.getAsJsonObject());
			}
		}
		list.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
		return list;
	}

	/** 机构里读完的书（studentId 不为 0 时只要该学生的），finished_time 大的在前 */
	private static List<JsonObject> finished(SchoolServer s, int orgId, int studentId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.table("read_shelf")) {
			JsonObject row = e.getAsJsonObject();
			if (row.get("org_id").getAsInt() == orgId && row.get("read_finish").getAsInt() == 1
					&& (studentId == 0 || row.get("student_id").getAsInt() == studentId)) {
				list.add(row);
			}
		}
		list.sort((a, b) -> b.get("finished_time").getAsInt() - a.get("finished_time").getAsInt());
		return list;
	}

	private static List<JsonObject> comments(SchoolServer s, JsonObject row) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.table("read_comments")) {
			if (e.getAsJsonObject().get("shelf_id").equals(row.get("id"))) {
				list.add(e.getAsJsonObject());
			}
		}
		list.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
		return list;
	}

	/** 赞 / 取消赞，返回赞的人数 */
	private static JsonElement like(SchoolServer s, Map<String, String> form, JsonObject user, boolean like) {
		JsonArray likes = review(s, Endpoints.intField(form, "bookshelf_id")).getAsJsonArray("likes");
		likes.remove(user.get("id"));
		if (like) {
			likes.add(user.get("id"));
		}
		return new JsonPrimitive(likes.size());
	}

	/** 书架上的一本，如 app 的 BookInfo 所读：id 为 bookshelf_id，bookid 为图书 id */
	private static JsonObject shelfJson(SchoolServer s, JsonObject row) {
		JsonObject b = bookJson(s, s.find("read_books", row.get("book_id").getAsInt()));
		b.add("id", row.get("id"));
		b.add("bookid", row.get("book_id"));
		b.add("create_time", row.get("create_time"));
		b.add("read_finish", row.get("read_finish"));
		b.add("gold_count", row.get("gold_count"));
		return b;
	}

	/** 一本书，如 app 的 BookInfo 所读：id 为图书 id，borrow_count 为放上书架的次数 */
	private static JsonObject bookJson(SchoolServer s, JsonObject book) {
		JsonObject b = new JsonObject();
		for (String key : new String[] { "id", "bookname", "author", "book_code", "publisher", "version", "remark",
				"word_number", "category", "book_type", "cover" }) {
			if (book.has(key)) {
				b.add(key, book.get(key));
			}
		}
		b.add("bookid", book.get("id"));
		b.add("format_word_count", book.get("word_number"));
		int borrowed = 0;
		for (JsonElement e : s.table("read_shelf")) {
			borrowed += e.getAsJsonObject().get("book_id").equals(book.get("id")) ? 1 : 0;
		}
		b.addProperty("borrow_count", borrowed);
		return b;
	}

	/** 一条书评，如 app 的 ReadDynamic 所读：id 与 bookid 都是 bookshelf_id */
	private static JsonObject dynamicJson(SchoolServer s, JsonObject row, JsonObject viewer) {
		JsonObject book = s.find("read_books", row.get("book_id").getAsInt());
		JsonObject author = s.user(row.get("creater").getAsInt());
		JsonObject d = new JsonObject();
		d.add("id", row.get("id"));
		d.add("orgid", row.get("org_id"));
		d.add("bookname", book.get("bookname"));
		d.add("creater", row.get("creater"));
		d.add("bookid", row.get("id"));
		d.add("book_type", book.get("book_type"));
		d.add("read_finish", row.get("read_finish"));
		d.add("reviews", row.get("reviews"));
		d.add("reviews_image", row.get("reviews_image"));
		d.add("mind_map", row.get("mind_map"));
		d.addProperty("comment_count", comments(s, row).size());
		d.addProperty("praise_count", row.getAsJsonArray("likes").size());
		d.add("create_time", row.get("create_time"));
		d.add("finished_time", row.get("finished_time"));
		d.addProperty("face", face(author));
		d.add("username", author.get("user_name"));
		d.addProperty("haslike", row.getAsJsonArray("likes").contains(viewer.get("id")) ? 1 : 0);
		return d;
	}}

/*
 * Book model parsed from the server's book JSON. The cover is kept both as raw text and decoded to
 * its first image. The constructor requires only id; every other key falls back to 0 or empty
 * text. On any parse error the JSON is passed to BuildModelDebugUtil.Debug before the exception is
 * rethrown, so callers still see the failure.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一本书（书架或班级图书吧中的一项、图书详情）。
 * 键：id（书架记录id，必需）、bookid、bookname、author、cover（图片数组字符串）、book_code、book_type、borrow_count、
 * category、create_time、gold_count、read_finish（1 已读完）、publisher、remark、word_number、format_word_count、version。
 * 除 id 外都可缺省。
 */
public class BookInfo extends BaseModel implements Parcelable {

	private int id;
	private int bookId;
	private String bookname;
	private String author;
	private String cover; // 封面原始 json
	private AttachPic bookCover; // 封面中第一张图片，没有时为 null
	private String book_code;
	private int book_type;
	private int borrow_count;
	private int category;
	private int create_time;
	private int gold_count;
	private int read_finish;
	private String publisher;
	private String remark;
	private int word_number;
	private String showWordCount; // 显示用的字数
	private String version;

	// 供 Parcel 读取
	private BookInfo() {
	}

	public BookInfo(JSONObject jo) throws JSONException {
		try {
			// getInt throws when id is missing or not a number, and that failure aborts the whole
			// book.
			id = jo.getInt("id");
			bookId = jo.optInt("bookid");
			// String fields default to empty text here, unlike cover, which stays null when
			// missing.
			bookname = jo.optString("bookname", "");
			author = jo.optString("author", "");
			cover = AttachPic.optString(jo, "cover");
			book_code = jo.optString("book_code", "");
			book_type = jo.optInt("book_type");
			borrow_count = jo.optInt("borrow_count");
			category = jo.optInt("category");
			create_time = jo.optInt("create_time");
			gold_count = jo.optInt("gold_count");
			read_finish = jo.optInt("read_finish");
			publisher = jo.optString("publisher", "");
			remark = jo.optString("remark", "");
			word_number = jo.optInt("word_number");
			// The server's formatted count is preferred. Without it the raw number is shown; for
			// example, word_number 52000 displays as 52000.
			showWordCount = jo.has("format_word_count") ? jo.optString("format_word_count")
					: String.valueOf(word_number);
			version = jo.optString("version", "");
			// "null"、"false"、"[]" 或空表示没有封面
			if (cover != null && cover.trim().startsWith("[")) {
				// Only text starting with a bracket is parsed as an array. A malformed array still
				// throws, and the whole book fails.
				JSONArray ja = new JSONArray(cover);
				// The loop stops at the first image, so any later images are ignored.
				for (int i = 0; i < ja.length() && bookCover == null; i++) {
					JSONObject item = ja.getJSONObject(i);
					// An item without a type counts as an image, and an item of another type, such
					// as a file, is skipped. getJSONObject throws if an element is not an object.
					if (!item.has("type") || "image".equals(item.optString("type"))) {
						bookCover = new AttachPic(item);
					}
				}
			}
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(this.getClass(), jo, e);
			throw e;
		}
	}

	public int getId() {
		return id;
	}

	public int getBookId() {
		return bookId;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public String getAuthor() {
		return author;
	}

	public String getCover() {
		return cover;
	}

	public AttachPic getBookCover() {
		return bookCover;
	}

	public String getBook_code() {
		return book_code;
	}

	public int getBook_type() {
		return book_type;
	}

	public int getBorrow_count() {
		return borrow_count;
	}

	public int getCategory() {
		return category;
	}

	public int getCreate_time() {
		return create_time;
	}

	public int getGold_count() {
		return gold_count;
	}

	public int getRead_finish() {
		return read_finish;
	}

	public void setRead_finish(int read_finish) {
		this.read_finish = read_finish;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getRemark() {
		return remark;
	}

	public int getWord_number() {
		return word_number;
	}

	public void setWord_number(int word_number) {
		this.word_number = word_number;
	}

	public String getShowWordCount() {
		return showWordCount;
	}

	public void setShowWordCount(String showWordCount) {
		this.showWordCount = showWordCount;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<BookInfo> CREATOR = new Parcelable.Creator<BookInfo>() {
		@Override
		public BookInfo createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, BookInfo.class);
		}

		@Override
		public BookInfo[] newArray(int size) {
			return new BookInfo[size];
		}
	};
}

/*
 * Holds one reading post parsed from a server JSON object: the book, the review text, counts,
 * timing, the poster's name and avatar, a liked flag, and every picture attached to the review or
 * its mind map. The JSON constructor fills the fields, merging image entries from reviews_image
 * and mind_map into the one attachPics list. The remaining fields, such as the local files, their
 * JSON strings and the sending flag, are set only through setters. Parceling is handed wholly to
 * QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class ReadDynamic extends BaseModel implements Parcelable {

	/**
	 * The list is created here and in the JSON constructor, so getAttachPics does not return null
	 * unless setAttachPics is given null.
	 */
	public ReadDynamic() {
		attachPics = new ArrayList<AttachPic>();
	}

	public ReadDynamic(JSONObject readDynamicData) throws JSONException {
		// Created before parsing because this field has no initializer; the picture loops below
		// add to it.
		attachPics = new ArrayList<AttachPic>();
		try {
			// Keys id, orgid, bookname, creater, bookid, book_type and reviews are required and
			// throw JSONException when absent. Later keys are read only when has() finds them,
			// leaving 0, null or false otherwise; for example, no read_finish gives 0.
			setId(readDynamicData.getInt("id"));
			setOrgid(readDynamicData.getInt("orgid"));
			setBookName(readDynamicData.getString("bookname"));
			setCreater(readDynamicData.getInt("creater"));
			setBookid(readDynamicData.getInt("bookid"));
			setBook_type(readDynamicData.getInt("book_type"));
			if (readDynamicData.has("read_finish")) {
				setRead_finish(readDynamicData.getInt("read_finish"));
			}
			setReviews(readDynamicData.getString("reviews"));
			// The raw reviews_image text is not stored in the reviews_image field; only its image
			// entries are kept, as AttachPic objects.
			if (readDynamicData.has("reviews_image")) {
				String reviews_image = readDynamicData
						.getString("reviews_image");
				// The strings "null" and "false" are what org.json returns for JSON null and
				// false, so both mean no pictures.
				if (reviews_image != null && !reviews_image.equals("null")
						&& !reviews_image.equals("false")) {
					JSONArray jsonArray = new JSONArray(reviews_image);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						if (jsonObject.getString("type").equals("image")) {
							this.attachPics.add(new AttachPic(jsonObject));
						}
					}
				}

			}
			// Mind map images go into the same list after the review images, so two review images
			// and one mind map image give a list of three, in that order.
			if (readDynamicData.has("mind_map")) {
				String mind_map = readDynamicData.getString("mind_map");
				if (mind_map != null && !mind_map.equals("null")
						&& !mind_map.equals("false")) {
					JSONArray jsonArray = new JSONArray(mind_map);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						if (jsonObject.getString("type").equals("image")) {
							this.attachPics.add(new AttachPic(jsonObject));
						}
					}
				}

			}
			if (readDynamicData.has("comment_count")) {
				// The comment_count value lands in the field named commont_count.
				setCommont_count(readDynamicData.getInt("comment_count"));
			}
			if (readDynamicData.has("praise_count")) {
				setPraise_count(readDynamicData.getInt("praise_count"));
			}
			if (readDynamicData.has("create_time")) {
				setCreate_time(readDynamicData.getInt("create_time"));
			}
			if (readDynamicData.has("finished_time")) {
				setFinished_time(readDynamicData.getInt("finished_time"));
			}
			if (readDynamicData.has("face")) {
				setFace(readDynamicData.getString("face"));
			}
			if (readDynamicData.has("username")) {
				setUsername(readDynamicData.getString("username"));
			}
			if (readDynamicData.has("haslike")) {
				// Only 1 counts as liked; 0, 2 or any other number gives false.
				setHasLike(readDynamicData.getInt("haslike") == 1 ? true
						: false);
			}

		} catch (JSONException e) {
			// Logs the class and raw JSON, then rethrows so the caller sees the failure.
			BuildModelDebugUtil.Debug(getClass(), readDynamicData, e);
			throw e;
		}
	}

	public enum From {
		WEB, IPHONE, ANDROID, PHONE
	}

	private int id;

	private int orgid;

	private int creater;

	private int bookid;

	private int book_type;

	private int read_finish;

	private String reviews;

	private String reviews_image;

	private String mind_map;

	private int commont_count;

	private int praise_count;

	private int create_time;

	private int finished_time;

	private String username;

	private String face;

	private boolean hasLike;

	/**
	 * A Boolean rather than boolean, so it stays null until setSendingFlag is called, giving a
	 * third, unset state.
	 */
	private Boolean sendingFlag;

	private String bookName;
	/**
	 * phoneFile, mindFile and their JSON strings are never filled from the server data; only their
	 * setters assign them.
	 */
	private File phoneFile;
	private File mindFile;
	private String phoneFileJson;
	private String mindFileJson;
	private ArrayList<AttachPic> attachPics;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public ArrayList<AttachPic> getAttachPics() {
		return attachPics;
	}

	public void setAttachPics(ArrayList<AttachPic> attachPics) {
		this.attachPics = attachPics;
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing and reading are both delegated to QuickSetParcelableUtil with this class, so the
		// two sides stay in step without a listed field order.
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<ReadDynamic> CREATOR = new Parcelable.Creator<ReadDynamic>() {

		@Override
		public ReadDynamic createFromParcel(Parcel source) {
			ReadDynamic readDynamic = (ReadDynamic) QuickSetParcelableUtil.read(source, ReadDynamic.class);

			return readDynamic;
		}

		@Override
		public ReadDynamic[] newArray(int size) {
			return new ReadDynamic[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	public int getCreater() {
		return creater;
	}

	public void setCreater(int creater) {
		this.creater = creater;
	}

	public int getBookid() {
		return bookid;
	}

	public void setBookid(int bookid) {
		this.bookid = bookid;
	}

	public int getBook_type() {
		return book_type;
	}

	public void setBook_type(int book_type) {
		this.book_type = book_type;
	}

	public int getRead_finish() {
		return read_finish;
	}

	public void setRead_finish(int read_finish) {
		this.read_finish = read_finish;
	}

	public String getReviews() {
		return reviews;
	}

	public void setReviews(String reviews) {
		this.reviews = reviews;
	}

	public String getReviews_image() {
		return reviews_image;
	}

	public void setReviews_image(String reviews_image) {
		this.reviews_image = reviews_image;
	}

	public String getMind_map() {
		return mind_map;
	}

	public void setMind_map(String mind_map) {
		this.mind_map = mind_map;
	}

	public int getCommont_count() {
		return commont_count;
	}

	public void setCommont_count(int commont_count) {
		this.commont_count = commont_count;
	}

	public int getPraise_count() {
		return praise_count;
	}

	public void setPraise_count(int praise_count) {
		this.praise_count = praise_count;
	}

	public int getCreate_time() {
		return create_time;
	}

	public void setCreate_time(int create_time) {
		this.create_time = create_time;
	}

	public int getFinished_time() {
		return finished_time;
	}

	public void setFinished_time(int finished_time) {
		this.finished_time = finished_time;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public boolean isHasLike() {
		return hasLike;
	}

	public void setHasLike(boolean hasLike) {
		this.hasLike = hasLike;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public Boolean getSendingFlag() {
		return sendingFlag;
	}

	public void setSendingFlag(Boolean sendingFlag) {
		this.sendingFlag = sendingFlag;
	}

	public File getPhoneFile() {
		return phoneFile;
	}

	public void setPhoneFile(File phoneFile) {
		this.phoneFile = phoneFile;
	}

	public File getMindFile() {
		return mindFile;
	}

	public void setMindFile(File mindFile) {
		this.mindFile = mindFile;
	}

	public String getPhoneFileJson() {
		return phoneFileJson;
	}

	public void setPhoneFileJson(String phoneFileJson) {
		this.phoneFileJson = phoneFileJson;
	}

	public String getMindFileJson() {
		return mindFileJson;
	}

	public void setMindFileJson(String mindFileJson) {
		this.mindFileJson = mindFileJson;
	}
}

/*
 * Holds one book entry of a reading summary, parsed from a server JSON object: book id and name,
 * gold earned, word count, review text, finish time, a formatted word count, and the pictures
 * attached to the review or its mind map. The JSON constructor fills these in one pass. Cover,
 * time, the local files and the sending flag are set only through setters. Parceling is handed
 * wholly to QuickSetParcelableUtil.
 */
package cn.evmeza.model;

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

public class ReadInfo extends BaseModel implements Parcelable {

	public ReadInfo() {

	}

	public ReadInfo(JSONObject readInfoData) throws JSONException {
		// Keys bookid, gold_count, bookname, word_number, reviews, finished_time and
		// format_word_count are required, so any missing one throws. Keys id, reviews_image and
		// mind_map are optional and leave 0 or an empty list when absent.
		try {
			setBookId(readInfoData.getInt("bookid"));
			setGoldCount(readInfoData.getInt("gold_count"));
			setBookname(readInfoData.getString("bookname"));
			setWord_number(readInfoData.getInt("word_number"));
			setReviews(readInfoData.getString("reviews"));
			setFinished_time(readInfoData.getInt("finished_time"));
			setShowWordCount(readInfoData.getString("format_word_count"));
			if (readInfoData.has("id")) {
				setId(readInfoData.getInt("id"));
			}
			if (readInfoData.has("reviews_image")) {
				String reviews_image = readInfoData
						.getString("reviews_image");
				// org.json turns JSON null and false into the strings "null" and "false", so
				// either means no review pictures; other text must parse as a JSON array or
				// JSONException is thrown.
				if (reviews_image != null && !reviews_image.equals("null")
						&& !reviews_image.equals("false")) {
					JSONArray jsonArray = new JSONArray(reviews_image);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// Only entries typed image are kept, and an entry without a type key
						// throws.
						if (jsonObject.getString("type").equals("image")) {
							this.attachPics.add(new AttachPic(jsonObject));
						}
					}
				}

			}
			if (readInfoData.has("mind_map")) {
				String mind_map = readInfoData.getString("mind_map");
				if (mind_map != null && !mind_map.equals("null")
						&& !mind_map.equals("false")) {
					JSONArray jsonArray = new JSONArray(mind_map);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// Mind map images are appended after the review images in the same list;
						// the raw reviews_image and mind_map strings are not kept in their fields.
						if (jsonObject.getString("type").equals("image")) {
							this.attachPics.add(new AttachPic(jsonObject));
						}
					}
				}

			}
			
		} catch (JSONException e) {
			// Logs the class and raw data, then rethrows so no half-built entry reaches the
			// caller.
			BuildModelDebugUtil.Debug(getClass(), readInfoData, e);
			throw e;
		}
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public int getGoldCount() {
		return goldCount;
	}

	public void setGoldCount(int goldCount) {
		this.goldCount = goldCount;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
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

	@Override
	public int describeContents() {

		return 0;
	}

	private int bookId;
	private int id;
	private int goldCount;
	private String cover;
	private String bookname;
	private int word_number;
	private String time;
	private String reviews;
	private String reviews_image;
	private int finished_time;
	private String showWordCount;
	private String mind_map;
	/**
	 * Initialized at declaration, which runs before the constructor body, so the picture loops can
	 * add to it.
	 */
	private ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>();
	/**
	 * A boxed Boolean, so it reads null until setSendingFlag is called.
	 */
	private Boolean sendingFlag;
	private File phoneFile;
	private File mindFile;
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<ReadInfo> CREATOR = new Parcelable.Creator<ReadInfo>() {

		@Override
		public ReadInfo createFromParcel(Parcel source) {
			ReadInfo readInfo = (ReadInfo) QuickSetParcelableUtil.read(source, ReadInfo.class);
			return readInfo;
		}

		@Override
		public ReadInfo[] newArray(int size) {
			return new ReadInfo[size];
		}
	};

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public int getWord_number() {
		return word_number;
	}

	public void setWord_number(int word_number) {
		this.word_number = word_number;
	}

	public ArrayList<AttachPic> getAttachPics() {
		return attachPics;
	}

	public void setAttachPics(ArrayList<AttachPic> attachPics) {
		this.attachPics = attachPics;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getFinished_time() {
		return finished_time;
	}

	public void setFinished_time(int finished_time) {
		this.finished_time = finished_time;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getShowWordCount() {
		return showWordCount;
	}

	public void setShowWordCount(String showWordCount) {
		this.showWordCount = showWordCount;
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

}

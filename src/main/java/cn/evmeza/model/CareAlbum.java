/*
 * Builds a growth album from a server JSON object. It turns the comma-separated care_ids string
 * into a list of integers and the cover value into at most one AlbumCover. The constructor is the
 * only place the fields are filled, and getCareIds hands back the field itself rather than a copy.
 * AlbumCover works out its two URLs once, from an AttachPic, when it is built. The album and its
 * cover pass between components through Parcel via QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成长相册（光影册）。
 * 键：id、name、template_id、wish_word、care_ids（逗号分隔的成长记录id）、cover（图片数组，取第一项 "image"）。都可缺省。
 * 无参构造的空相册用作“创建相册”格子。
 */
public class CareAlbum extends BaseModel implements Parcelable {

	/**
	 * 相册类型：成长相册（创建时作为 album_type 发送）
	 */
	public static final int type_care = 1;

	private int id;
	private String name;
	private int templateId; // 模板id
	private String wishWord; // 寄语
	/**
	 * Never null: it starts empty and is only appended to, so an album with no care_ids has an
	 * empty list.
	 */
	private ArrayList<Integer> careIds = new ArrayList<Integer>();
	private AlbumCover albumCover; // 封面，没有时为 null

	public CareAlbum() {
	}

	public CareAlbum(JSONObject jo) throws JSONException {
		id = jo.optInt("id");
		name = AttachPic.optString(jo, "name");
		templateId = jo.optInt("template_id");
		wishWord = AttachPic.optString(jo, "wish_word");
		String ids = jo.optString("care_ids", "");
		// Splitting an empty string gives one empty piece, which the length check drops. For "12,
		// 5,,x" the result is [12, 5], because blanks and non-numbers are skipped.
		for (String s : ids.split(",")) {
			s = s.trim();
			if (s.length() > 0) {
				try {
					careIds.add(Integer.valueOf(s));
				} catch (NumberFormatException e) {
					// 跳过非数字
				}
			}
		}
		// optString returns a JSON array as its text, so the "[" test catches both an embedded
		// array and an array sent as a string.
		String cover = jo.optString("cover", "");
		if (cover.startsWith("[")) {
			JSONArray ja = new JSONArray(cover);
			// The loop stops at the first item whose type is absent or "image", so later images
			// never replace the cover.
			for (int i = 0; i < ja.length() && albumCover == null; i++) {
				JSONObject item = ja.getJSONObject(i);
				if (!item.has("type") || "image".equals(item.optString("type"))) {
					albumCover = new AlbumCover(new AttachPic(item));
				}
			}
		} else if (cover.length() > 0 && !cover.equals("null") && !cover.equals("false")) {
			// 只有一个地址
			albumCover = new AlbumCover(new AttachPic(cover, cover, cover));
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getTemplateId() {
		return templateId;
	}

	public String getWishWord() {
		return wishWord;
	}

	public List<Integer> getCareIds() {
		return careIds;
	}

	public AlbumCover getAlbumCover() {
		return albumCover;
	}

	/**
	 * 相册封面：列表显示用的中图，以及保存相册时发送的原图地址
	 */
	public static class AlbumCover implements Parcelable {
		private String thumbMiddleUrl;
		private String coverUrl;

		private AlbumCover() {
		}

		AlbumCover(AttachPic pic) {
			// Each URL falls back to the other. A picture with only a pic URL "a" gives "a" for
			// both, and one with only a middle thumbnail uses that thumbnail for both.
			thumbMiddleUrl = pic.getThumbMiddleUrl() != null ? pic.getThumbMiddleUrl() : pic.getPicUrl();
			coverUrl = pic.getPicUrl() != null ? pic.getPicUrl() : thumbMiddleUrl;
		}

		public String getThumbMiddleUrl() {
			return thumbMiddleUrl;
		}

		public String getCoverUrl() {
			return coverUrl;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			QuickSetParcelableUtil.write(dest, this);
		}

		public static final Parcelable.Creator<AlbumCover> CREATOR = new Parcelable.Creator<AlbumCover>() {
			@Override
			public AlbumCover createFromParcel(Parcel source) {
				return QuickSetParcelableUtil.read(source, AlbumCover.class);
			}

			@Override
			public AlbumCover[] newArray(int size) {
				return new AlbumCover[size];
			}
		};
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<CareAlbum> CREATOR = new Parcelable.Creator<CareAlbum>() {
		@Override
		public CareAlbum createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, CareAlbum.class);
		}

		@Override
		public CareAlbum[] newArray(int size) {
			return new CareAlbum[size];
		}
	};
}

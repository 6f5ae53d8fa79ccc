/*
 * Holds one policy record built from a server JSON object, with its attached images and files, and
 * carries it between Android components as a Parcelable. The JSON constructor fills the scalar
 * fields and then splits the type_data array into the attachPics and attachFiles lists. The parcel
 * writer and CREATOR then move the same data in one fixed order. Equality is decided by id alone,
 * and the logo getter returns a full URL rather than the stored path.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.evmeza.AppConfig;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy extends AppBaseModel implements Parcelable
{
	public Policy()
	{
	}

	/**
	 * Every scalar key is read with getInt or getString, so a missing or mistyped key throws
	 * JSONException and no object is returned.
	 */
	public Policy(JSONObject chanceData) throws JSONException
	{
		setId(chanceData.getInt("id"));
		setOrgId(chanceData.getInt("orgid"));
		setCreator(chanceData.getInt("creator"));
		setTitle(chanceData.getString("title"));
		setContent(chanceData.getString("content"));
		setMode(chanceData.getString("mode"));
		setCtime(chanceData.getInt("ctime"));
		setOrgName(chanceData.getString("orgname"));
		setLogoUrl(chanceData.getString("orglogo"));
		setCommentCount(chanceData.getInt("comment"));
		setContact(chanceData.getString("contact"));
		// Attachments: images and files
		String typeData = chanceData.getString("type_data");
		// org.json returns the text "null" or "false" for JSON null and false values, so either
		// one means no attachments; the early return keeps the scalar fields already set.
		if ((typeData == null) || (typeData.equals("null")) || typeData.equals("false")) {
			return;
		}
		JSONArray ja = new JSONArray(typeData);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			// Entries whose type is neither image nor file are skipped; for example, types [image,
			// video, file] yield one picture and one file.
			if (jo.getString("type").equals("image")) {
				this.attachPics.add(new AttachPic(jo));
			} else if (jo.getString("type").equals("file")) {
				this.attachFiles.add(new AttachFile(jo));
			}
		}
	}
	
	public int getId()
	{
		return mId;
	}
	
	public void setId(int id)
	{
		mId = id;
	}
	
	public int getCreator()
	{
		return mCreator;
	}
	
	public void setCreator(int creator)
	{
		mCreator = creator;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	public String getContent()
	{
		return mContent;
	}
	
	public void setContent(String content)
	{
		mContent = content;
	}
	
	public String getMode()
	{
		return mMode;
	}
	
	public void setMode(String mode)
	{
		mMode = mode;
	}
	
	public int getCtime()
	{
		return mCtime;
	}
	
	public void setCtime(int ctime)
	{
		mCtime = ctime;
	}
	
	public String getLogoUrl()
	{
		// Prefixes the stored relative path with the upload base URL, so a stored "a.png" comes
		// back as that base followed by "a.png"; the setter keeps the raw value.
		return AppConfig.SERVER_STORAGE_UPLOAD_URL + mLogoUrl;
	}

	public void setLogoUrl(String orgLogo)
	{
		mLogoUrl = orgLogo;
	}
	
	public int getCommentCount()
	{
		return mCommentCount;
	}
	
	public void setCommentCount(int commentCount)
	{
		mCommentCount = commentCount;
	}

	public String getContact() {
		return mContact;
	}

	public void setContact(String contact) {
		this.mContact = contact;
	}

	/**
	 * Two policies are equal when their ids match, whatever their other fields, so id 7 with two
	 * different titles still compares equal.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof Policy)
		{
			Policy model = (Policy) obj;
			if (model.getId() == mId)
			{
				result = true;
			}
		}
		return result;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the read order in createFromParcel: bulk fields, then
        // files, pictures, org id and org name; reordering one side hands values to the wrong
        // fields.
        QuickSetParcelableUtil.write(parcel, this, Parcelable.Creator.class, JsonElement.class);
        parcel.writeList(attachFiles);
        parcel.writeList(attachPics);
        parcel.writeInt(mOrgId);
        parcel.writeString(mOrgName);
    }

    public static final Parcelable.Creator<Policy> CREATOR = new Parcelable.Creator<Policy>() {
        public Policy createFromParcel(Parcel parcel) {
            Policy model = (Policy) QuickSetParcelableUtil.read(parcel, Policy.class, Creator.class, JsonElement.class);
            model.setAttachFiles(parcel.readArrayList(AttachFile.class.getClassLoader()));
            model.setAttachPics(parcel.readArrayList(AttachPic.class.getClassLoader()));
            model.setOrgId(parcel.readInt());
            model.setOrgName(parcel.readString());
            return model;
        }

        public Policy[] newArray(int size) {
            return new Policy[size];
        }

    };

	@SerializedName("id")
	private int	mId;
	@SerializedName("creator")
	private int	mCreator;
	@SerializedName("title")
	private String mTitle;
	@SerializedName("content")
	private String mContent;
	@SerializedName("mode")
	private String mMode;
	@SerializedName("ctime")
	private int	mCtime;
	@SerializedName("orglogo")
	private String mLogoUrl;
	@SerializedName("comment")
	private int	mCommentCount;
	@SerializedName("contact")
	private String mContact;


	@Override
	public String getSummary() {
		return mContent;
	}
}

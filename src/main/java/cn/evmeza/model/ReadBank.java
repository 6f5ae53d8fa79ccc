/*
 * Holds a reader's reading summary parsed from a server JSON object: ranking, book count, word
 * count, gold, a formatted word count, and a list of per-book ReadInfo entries. The JSON
 * constructor fills everything in one pass. Parceling is handed wholly to QuickSetParcelableUtil,
 * so fields travel between components without a hand-written order.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadBank extends BaseModel implements Parcelable {

	public ReadBank() {

	}

	/**
	 * The five summary keys are required. ReadInfo is optional and, when present, is read as a
	 * string holding a JSON array whose items each become a ReadInfo.
	 */
	public ReadBank(JSONObject readBankData) throws JSONException {
		try {
			// The value under ReadRanking is stored through setReadBanking, so getReadBanking
			// returns it.
			setReadBanking(readBankData.getInt("ReadRanking"));
			setReadBooks(readBankData.getInt("ReadBooks"));
			setReadWordCount(readBankData.getInt("ReadWordCount"));
			setReadGold(readBankData.getInt("ReadGold"));
			setShowWordCount(readBankData.getString("format_word_count"));
			if (readBankData.has("ReadInfo")) {
				String readInfo = readBankData.getString("ReadInfo");
				JSONArray jsonArray = new JSONArray(readInfo);
				if (jsonArray != null) {

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject readInfoObject = jsonArray.getJSONObject(i);
						ReadInfo readiInfo = new ReadInfo(readInfoObject);
						readInfoList.add(readiInfo);
					}

				}
			}
		} catch (JSONException e) {
			// Logs the class and raw data before rethrowing, so callers still see the failure and
			// get no half-built object.
			BuildModelDebugUtil.Debug(getClass(), readBankData, e);
			throw e;
		}
	}

	public int getReadBanking() {
		return readBanking;
	}

	public void setReadBanking(int readBanking) {
		this.readBanking = readBanking;
	}

	public int getReadBooks() {
		return readBooks;
	}

	public void setReadBooks(int readBooks) {
		this.readBooks = readBooks;
	}

	public int getReadWordCount() {
		return readWordCount;
	}

	public void setReadWordCount(int readWordCount) {
		this.readWordCount = readWordCount;
	}

	public int getReadGold() {
		return readGold;
	}

	public void setReadGold(int readGold) {
		this.readGold = readGold;
	}

	public List<BaseModel> getReadInfoList() {
		return readInfoList;
	}

	public void setReadInfoList(List<BaseModel> readInfoList) {
		this.readInfoList = readInfoList;
	}

	private int readBanking;
	private int readBooks;
	private int readWordCount;
	private int readGold;
	/**
	 * Starts empty so the constructor can append without a null check, and stays empty when
	 * ReadInfo is absent.
	 */
	private List<BaseModel> readInfoList = new ArrayList<BaseModel>();

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);

	}

	public static final Parcelable.Creator<ReadBank> CREATOR = new Parcelable.Creator<ReadBank>() {
		@Override
		public ReadBank createFromParcel(Parcel source) {
			ReadBank readBank = (ReadBank) QuickSetParcelableUtil.read(source, ReadBank.class);
			return readBank;
		}

		@Override
		public ReadBank[] newArray(int size) {
			return new ReadBank[size];
		}
	};

	public String getShowWordCount() {
		return showWordCount;
	}

	public void setShowWordCount(String showWordCount) {
		this.showWordCount = showWordCount;
	}

	private String showWordCount;
}

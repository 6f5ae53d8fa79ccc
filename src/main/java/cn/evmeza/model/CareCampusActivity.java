/*
 * Holds one campus activity video read from JSON. It has no Parcel support, so it cannot be put
 * into an Intent or Bundle as it is.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校园活动视频。
 * 键：name、logo（相对 AppConfig.CARE_CAMPUS_ACTIVITY_LOGO_URL）、orgname、time、url（相对 AppConfig.CARE_CAMPUS_ACTIVITY_VIDEO_URL）。
 * name 和 url 必需。
 */
public class CareCampusActivity extends BaseModel {

	private String careCampusActivityName;
	private String careCampusActivityLogo;
	private String careCampusActivityOrgName;
	private String careCampusActivityTime;
	private String careCampusActivityUrl;

	public CareCampusActivity(JSONObject jo) throws JSONException {
		// getString throws JSONException when name or url is missing, so a bad entry fails as a
		// whole instead of giving a half-filled object.
		careCampusActivityName = jo.getString("name");
		careCampusActivityUrl = jo.getString("url");
		// The optional keys default to "" rather than null, so their getters can be shown without
		// null checks.
		careCampusActivityLogo = jo.optString("logo", "");
		careCampusActivityOrgName = jo.optString("orgname", "");
		careCampusActivityTime = jo.optString("time", "");
	}

	public String getCareCampusActivityName() {
		return careCampusActivityName;
	}

	public String getCareCampusActivityLogo() {
		return careCampusActivityLogo;
	}

	public String getCareCampusActivityOrgName() {
		return careCampusActivityOrgName;
	}

	public String getCareCampusActivityTime() {
		return careCampusActivityTime;
	}

	public String getCareCampusActivityUrl() {
		return careCampusActivityUrl;
	}
}

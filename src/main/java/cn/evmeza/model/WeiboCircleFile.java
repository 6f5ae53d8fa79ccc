package cn.evmeza.model;

import cn.evmeza.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传到七牛的一个文件：唯一 key 和扩展名（.jpg 图片、.amr 语音、.mp4 视频）。
 * setJson() 按 key 生成发布时放进 pic/voice/video 参数的一项，格式与 type_data 相同：
 * 图片 {"type":"image","key","thumburl","thumbmiddleurl","picurl"}，语音 {"type":"sound","key","name","url"}，
 * 视频 {"type":"video","key","name","url"}。地址为 AppConfig.SERVER_STORAGE_UPLOAD_URL + key。
 */
public class WeiboCircleFile {

	private String key;
	private String type; // 扩展名
	private String json;

	public WeiboCircleFile() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 由 key 和 type 生成 json，须在 setKey、setType 之后调用
	 */
	public void setJson() {
		String url = AppConfig.SERVER_STORAGE_UPLOAD_URL + key;
		JSONObject jo = new JSONObject();
		try {
			jo.put("key", key);
			if (".amr".equals(type) || ".mp4".equals(type)) {
				jo.put("type", ".amr".equals(type) ? "sound" : "video");
				jo.put("name", key + type);
				jo.put("url", url);
			} else {
				jo.put("type", "image");
				jo.put("thumburl", url);
				jo.put("thumbmiddleurl", url);
				jo.put("picurl", url);
			}
		} catch (JSONException e) {
			// 键非空，不会发生
		}
		json = jo.toString();
	}

	public String getJson() {
		return json;
	}
}

// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.model;

import java.io.File;

/** 上传附件后服务器返回的附件信息（原样保留 json，发布时拼进 pic/voice 参数） */
public class AddedAttachment extends BaseModel {

	private String jsonString;
	private File file;

	public AddedAttachment(String jsonString, File file) {
		this.jsonString = jsonString;
		this.file = file;
	}

	public String getJsonString() {
		return jsonString;
	}
}

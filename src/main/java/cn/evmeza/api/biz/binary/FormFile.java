/*
 * Holds one file part of a multipart upload for FormPost.post, which writes its part name, file
 * name and content type into the part headers and then copies and closes its data stream.
 */
package cn.evmeza.api.biz.binary;

import java.io.InputStream;

/**
 * multipart/form-data 上传中的一个文件部分：数据流、文件名、表单字段名和内容类型。
 */
public class FormFile {

	private InputStream data;
	private String fileName;
	private String partName;
	private String contentType;

	public FormFile(InputStream data, String fileName, String partName, String contentType) {
		this.data = data;
		this.fileName = fileName;
		this.partName = partName;
		// A null content type becomes application/octet-stream, so the Content-Type header that
		// FormPost writes is never the text null.
		this.contentType = contentType == null ? "application/octet-stream" : contentType;
	}

	public InputStream getData() {
		return data;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPartName() {
		return partName;
	}

	public String getContentType() {
		return contentType;
	}
}

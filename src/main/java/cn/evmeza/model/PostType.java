/*
 * Gson-filled post category with an id and a name, and no accessors.
 */
package cn.evmeza.model;

import com.google.gson.annotations.SerializedName;

/**
 * 招聘的职位类别，由 Gson 填充。
 */
public class PostType {
	@SerializedName("id")
	private int mId;
	@SerializedName("name")
	private String mName;
}

package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

/**
 * 群组话题，Gson 读取。name 即按话题查询微博时的关键字。
 */
public class Topic extends BaseModel {

	@SerializedName("id")
	private int id;
	@SerializedName("name")
	private String name;
	// 话题下的微博数
	@SerializedName("count")
	private int count;

	public String getName() {
		return name;
	}
}

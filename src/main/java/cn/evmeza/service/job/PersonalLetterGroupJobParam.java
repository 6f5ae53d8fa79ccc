/*
 * Holds a pushed personal letter and two flags telling the job whether to fetch its letter group
 * from the server or refresh it. The setters only store values, and nothing here checks the flags.
 */
package cn.evmeza.service.job;

import cn.evmeza.model.PersonalLetter;

/**
 * 推送来的私信，以及是否要从后台获取（新组）或更新（组有变化）它所在的私信组。
 */
public class PersonalLetterGroupJobParam extends JobParam {

	private PersonalLetter pl;
	private boolean needFetchPlMsgGroup;
	private boolean needUpdatePlMsgGroup;

	public PersonalLetter getPl() {
		return pl;
	}

	public void setPl(PersonalLetter pl) {
		this.pl = pl;
	}

	public boolean isNeedFetchPlMsgGroup() {
		return needFetchPlMsgGroup;
	}

	public void setNeedFetchPlMsgGroup(boolean needFetchPlMsgGroup) {
		this.needFetchPlMsgGroup = needFetchPlMsgGroup;
	}

	public boolean isNeedUpdatePlMsgGroup() {
		return needUpdatePlMsgGroup;
	}

	public void setNeedUpdatePlMsgGroup(boolean needUpdatePlMsgGroup) {
		this.needUpdatePlMsgGroup = needUpdatePlMsgGroup;
	}
}

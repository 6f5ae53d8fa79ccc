/*
 * Parameters for sending one personal letter. The job reads the letter and its group, a PLMessage,
 * through the getters, and the setters only store references.
 */
package cn.evmeza.service.job;

import cn.evmeza.model.PLMessage;
import cn.evmeza.model.PersonalLetter;

/**
 * 发送私信的参数：要发的私信和它所在的私信组。
 * 新建私信时用组的成员 id 和机构 id 确定收信人，回复时用组 id。
 */
public class PersonalLetterJobParam extends JobParam {

	private PersonalLetter pl;
	private PLMessage plGroup;

	public PersonalLetter getPl() {
		return pl;
	}

	public PLMessage getPlGroup() {
		return plGroup;
	}

	public void setPl(PersonalLetter pl) {
		this.pl = pl;
	}

	public void setPlGroup(PLMessage plGroup) {
		this.plGroup = plGroup;
	}
}

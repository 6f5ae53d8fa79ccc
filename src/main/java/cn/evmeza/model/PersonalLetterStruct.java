/*
 * Pairs a sent private message with the conversation it belongs to, so both can be returned
 * together from one operation; both fields are fixed at construction.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

/**
 * 新建私信的结果：发出的私信和它所在的（新建的）私信组。
 */
public class PersonalLetterStruct extends BaseModel {

	private PersonalLetter personalLetter;
	private PLMessage plMessage;

	public PersonalLetterStruct(PersonalLetter personalLetter, PLMessage plMessage) {
		this.personalLetter = personalLetter;
		this.plMessage = plMessage;
	}

	public PersonalLetter getPersonalLetter() {
		return personalLetter;
	}

	public PLMessage getPLMessage() {
		return plMessage;
	}
}

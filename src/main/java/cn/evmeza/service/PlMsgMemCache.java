/*
 * Pairs a message list id with a flag saying whether that list is currently being fetched.
 */
package cn.evmeza.service;

import cn.allrun.model.BaseModel;

public class PlMsgMemCache extends BaseModel {
	private int listId;
	private boolean isFetching;

	public PlMsgMemCache(int listId) {
		this.listId = listId;
		this.isFetching = false;
	}

	public PlMsgMemCache(int listId, boolean isFetching) {
		this.listId = listId;
		this.isFetching = isFetching;
	}

	public int getListId() {
		return listId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	public boolean isFetching() {
		return isFetching;
	}

	public void setFetching(boolean isFetching) {
		this.isFetching = isFetching;
	}

	/**
	 * Equality looks only at listId, so list lookups such as indexOf or contains find an entry by
	 * id whatever its fetching flag.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof PlMsgMemCache) && ((PlMsgMemCache) obj).listId == listId;
	}
}

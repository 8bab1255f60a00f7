/*
 * User model for a party_user row that exposes id, account, fullname and the super flag through
 * the User interface. Getter and setter names differ for two of them: the id is read by getUserId
 * but written by setId, and the flag is read by isSuper but written by setIsSuper.
 */
package com.lc.ibps.org.party.persistence.entity;

import java.io.Serializable;

import com.lc.ibps.api.base.model.User;

/**
 * 用户（表 party_user）。
 */
public class PartyUserPo implements User, Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String account;
	private String fullname;
	private boolean isSuper;

	@Override
	public String getUserId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	@Override
	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	@Override
	public boolean isSuper() {
		return isSuper;
	}

	public void setIsSuper(boolean isSuper) {
		this.isSuper = isSuper;
	}
}

/*
 * Serializable holder for one party_employee row with four fields: id, name, status and groupId.
 * Each has a plain getter and setter that do no checks. PartyQueryDao's active-employee query
 * filters on the status and groupId columns.
 */
package com.lc.ibps.org.party.persistence.entity;

import java.io.Serializable;

/**
 * 员工表 party_employee 的字段：status 为 "actived" 的员工在职，groupId 是所属组织。
 */
public class PartyEmployeeTbl implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String status;
	private String groupId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}

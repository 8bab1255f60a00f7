/*
 * Serializable participant bean whose equality and hash come from the pair of id and type only;
 * name and userTypeSource are left out, so two entries differing only in name count as one in a
 * HashSet.
 */
package com.lc.ibps.bpmn.api.model.identity;

import java.io.Serializable;
import java.util.Objects;

/**
 * 流程参与者：用户（employee）或待展开的组织等。相同id与类型的参与者相等。
 */
public class BpmIdentity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String type;
	private String userTypeSource;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserTypeSource() {
		return userTypeSource;
	}

	public void setUserTypeSource(String userTypeSource) {
		this.userTypeSource = userTypeSource;
	}

	@Override
	public boolean equals(Object o) {
		// Objects.equals lets null ids or types match each other, and instanceof also accepts
		// subclasses.
		return o instanceof BpmIdentity && Objects.equals(id, ((BpmIdentity) o).id) && Objects.equals(type, ((BpmIdentity) o).type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, type);
	}
}

/*
 * Serializable bean of a node button: an alias and a display name, with no checks or behaviour of
 * its own.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * 节点按钮。
 */
public class Button implements Serializable {
	private static final long serialVersionUID = 1L;
	private String alias;
	private String name;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

/*
 * Read-only view of the current user held by ContextBaseModelVo.
 */
package com.lc.ibps.api.base.model;

/**
 * 当前用户。
 */
public interface User {

	String getUserId();

	String getFullname();

	String getAccount();

	boolean isSuper();
}

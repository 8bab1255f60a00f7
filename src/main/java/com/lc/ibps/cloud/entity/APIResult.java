/*
 * Carries the result of a service call as a state code, a cause text and a typed payload. The
 * state starts at SUCCESS, so results built with no arguments or with data alone are successful.
 * Only the two-argument constructor or setState can mark a failure.
 */
package com.lc.ibps.cloud.entity;

import java.io.Serializable;

/**
 * 服务调用结果：状态码、原因与数据。状态码 200 表示成功。
 */
public class APIResult<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int SUCCESS = 200;

	private int state = SUCCESS;
	private String cause;
	private T data;

	public APIResult() {
	}

	public APIResult(T data) {
		this.data = data;
	}

	public APIResult(int state, String cause) {
		this.state = state;
		this.cause = cause;
	}

	public boolean isSuccess() {
		return state == SUCCESS;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}

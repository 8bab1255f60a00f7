package com.lc.ibps.base.core.exception;

/**
 * 带状态码的业务异常。
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int state;

	public BaseException(int state, String message) {
		this(state, message, new Object[] {});
	}

	/**
	 * args are the values that the message was formatted with.
	 */
	public BaseException(int state, String message, Object[] args) {
		super(message);
		this.state = state;
	}

	public int getState() {
		return state;
	}
}

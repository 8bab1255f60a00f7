/*
 * Holds the action command being handled on the current thread; setActionCmd(null) is the only
 * reset this class offers.
 */
package com.lc.ibps.bpmn.api.context;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;

/**
 * 当前线程正在办理的流程动作命令。
 */
public class BpmnContextUtil {
	private static final ThreadLocal<ActionCmd> ACTION_CMD = new ThreadLocal<>();

	public static void setActionCmd(ActionCmd cmd) {
		ACTION_CMD.set(cmd);
	}

	public static ActionCmd getActionCmd() {
		return ACTION_CMD.get();
	}
}

/*
 * Gives the scope's variables as a name-to-value map.
 */
package com.lc.ibps.bpmn.api.model.delegate;

import java.util.Map;

/**
 * 引擎交来的变量作用域（任务或执行）。
 */
public interface BpmVariable {

	Map<String, Object> getVariables();
}

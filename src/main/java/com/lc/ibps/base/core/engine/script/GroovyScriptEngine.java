/*
 * Evaluates a Groovy script with each map entry bound as a script variable, and returns the
 * script's last value.
 */
package com.lc.ibps.base.core.engine.script;

import java.util.Map;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

/**
 * Groovy脚本引擎：以变量为绑定执行脚本。
 */
public class GroovyScriptEngine {

	public Object execute(String script, Map<String, Object> variables) {
		Binding binding = new Binding();
		// A null map runs the script with no bindings.
		if (variables != null) {
			variables.forEach(binding::setVariable);
		}
		// A new shell is built per call, so bindings never carry over between scripts.
		return new GroovyShell(binding).evaluate(script);
	}
}

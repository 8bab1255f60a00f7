package com.lc.ibps.bpmn.api.constant;

/**
 * Status of a process instance, as kept in bpm_inst.status and bpm_task_list.inst_status.
 */
public enum ProcInstStatus {

	STATUS_RUNNING("running");

	private final String key;

	ProcInstStatus(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

}

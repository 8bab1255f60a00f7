/*
 * Serializable holder for the parameter row of an asynchronous execution record: mainId carries
 * the owning record's id, and the command parameters and business data are kept as JSON text
 * without parsing.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;

/**
 * 异步任务执行记录的参数（表 bpm_exec_params）：命令参数的JSON与业务数据。
 */
public class BpmExecParamsPo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Key of this parameter row, separate from mainId.
	 */
	private String id;
	/** id of the BpmExecErrPo record */
	private String mainId;
	/** the command's parameters as JSON */
	private String params;
	/** the business data (JSON) */
	private String busiData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMainId() {
		return mainId;
	}

	public void setMainId(String mainId) {
		this.mainId = mainId;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getBusiData() {
		return busiData;
	}

	public void setBusiData(String busiData) {
		this.busiData = busiData;
	}
}

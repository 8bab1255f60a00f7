package com.lc.ibps.bpmn.activiti.util;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.model.delegate.BpmDelegateTask;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds the executors of a new task.
 */
public class BpmTaskIdentityUtil {

	/** Transit variable of the command: the users per node id (Map&lt;String, List&lt;BpmIdentity&gt;&gt;). */
	public static final String BPM_NODE_USERS = "bpm_node_users_";

	/**
	 * The users that the command carries for the task's node (keyed by the task definition key),
	 * as a new modifiable list; empty when the command carries none.
	 */
	@SuppressWarnings("unchecked")
	public static List<BpmIdentity> getQualfiedExecutors(BpmDelegateTask delegateTask, ActionCmd cmd) {
		Map<String, List<BpmIdentity>> nodeUsers = (Map<String, List<BpmIdentity>>) cmd.getTransitVars(BPM_NODE_USERS);
		List<BpmIdentity> executors = new ArrayList<BpmIdentity>();
		if (nodeUsers != null && nodeUsers.get(delegateTask.getTaskDefinitionKey()) != null)
			executors.addAll(nodeUsers.get(delegateTask.getTaskDefinitionKey()));
		return executors;
	}

}

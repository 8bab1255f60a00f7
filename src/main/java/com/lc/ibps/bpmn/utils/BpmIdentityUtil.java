package com.lc.ibps.bpmn.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * 流程参与者工具类。
 */
public class BpmIdentityUtil {

	/**
	 * Parses the users chosen per node, a JSON object of node id to identities, e.g.
	 * {"Task2":[{"id":"u1","name":"Tom","type":"employee"}]}. Blank text gives an empty map.
	 */
	public static Map<String, List<BpmIdentity>> getBpmIdentity(String nodeUsersJson) {
		Map<String, List<BpmIdentity>> identityMap = new HashMap<>();
		for (Map.Entry<String, Object> entry : JacksonUtil.toMap(nodeUsersJson).entrySet()) {
			identityMap.put(entry.getKey(), JacksonUtil.toList(JacksonUtil.toJsonString(entry.getValue()), BpmIdentity.class));
		}
		return identityMap;
	}
}

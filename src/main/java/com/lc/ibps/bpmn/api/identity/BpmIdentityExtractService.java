package com.lc.ibps.bpmn.api.identity;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

import java.util.List;

/**
 * Expands group identities (such as an org) into the employee identities they stand for.
 */
public interface BpmIdentityExtractService {

	/**
	 * Returns the employee identities that the given identities stand for.
	 */
	List<BpmIdentity> extractBpmIdentity(List<BpmIdentity> bpmIdentities);

}

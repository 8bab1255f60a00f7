/**
 * Stand-in for the workflow engine's identity extraction service: expands org identities into the
 * active employees of the org, read from the party tables.
 */
package com.lc.ibps.bpmn.engine;

import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * An identity of type "org" (id = org id) becomes one "employee" identity per active employee of
 * the org, with the org's type as its userTypeSource. Identities of other types are returned as
 * they are.
 */
@Service
public class BpmIdentityExtractServiceImpl implements BpmIdentityExtractService {

	@Override
	public List<BpmIdentity> extractBpmIdentity(List<BpmIdentity> bpmIdentities) {
		List<BpmIdentity> result = new ArrayList<BpmIdentity>();
		for (BpmIdentity identity : bpmIdentities) {
			if (!"org".equals(identity.getType())) {
				result.add(identity);
				continue;
			}
			for (PartyEmployeePo employee : PartyUtil.findActiveEmployeeByOrgIds(Collections.singletonList(identity.getId()))) {
				BpmIdentity executor = new BpmIdentity();
				executor.setId(employee.getId());
				executor.setName(employee.getName());
				executor.setType("employee");
				executor.setUserTypeSource(identity.getType());
				result.add(executor);
			}
		}
		return result;
	}

}

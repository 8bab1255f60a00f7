/**
 * Stand-in for the workflow engine's business object service (the engine is too large to rebuild): the
 * project only hands it on, so it has no members.
 */
package com.lc.ibps.bpmn.engine;

import com.lc.ibps.bpmn.api.service.BpmBoService;

import org.springframework.stereotype.Service;

/**
 * Business object service without members.
 */
@Service
public class BpmBoServiceImpl implements BpmBoService {
}

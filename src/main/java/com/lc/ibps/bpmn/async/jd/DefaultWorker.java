/*
 * Adapts a batch of failed process-execution records to the async framework's worker interface.
 * action reads the entity input as a list of BpmExecErrPo and passes it to BpmAsyncUtil.exec,
 * together with the services and repositories captured at construction. Both action and
 * defaultValue return null.
 */
package com.lc.ibps.bpmn.async.jd;

import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmAsyncUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DefaultWorker<T, R> implements IWorker<DefaultEntity<T, R>, R>, Serializable {
	private static final long serialVersionUID = 1L;
	private BpmProcInstService bpmInstService;
	private BpmBoService bpmBoService;
	private ITenantTokenService tokenService;
	private BpmExecErrRepository bpmExecErrRepository;
	private BpmExecParamsRepository bpmExecParamsRepository;
	private BpmProcInstService bpmProcInstService;
	private BpmTaskActionService bpmTaskActionService;
	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	/**
	 * delete and maxRepeatTimes are only forwarded to BpmAsyncUtil.exec, and their effect is
	 * decided there.
	 */
	private boolean delete;
	private int maxRepeatTimes;

	public DefaultWorker(BpmProcInstService bpmInstService, BpmBoService bpmBoService, ITenantTokenService tokenService, BpmExecErrRepository bpmExecErrRepository,
			BpmExecParamsRepository bpmExecParamsRepository, BpmProcInstService bpmProcInstService, BpmTaskActionService bpmTaskActionService, BpmInstRepository bpmInstRepository,
			BpmTaskRepository bpmTaskRepository, boolean delete, int maxRepeatTimes) {
		this.bpmInstService = bpmInstService;
		this.bpmBoService = bpmBoService;
		this.tokenService = tokenService;
		this.bpmExecErrRepository = bpmExecErrRepository;
		this.bpmExecParamsRepository = bpmExecParamsRepository;
		this.bpmProcInstService = bpmProcInstService;
		this.bpmTaskActionService = bpmTaskActionService;
		this.bpmInstRepository = bpmInstRepository;
		this.bpmTaskRepository = bpmTaskRepository;
		this.delete = delete;
		this.maxRepeatTimes = maxRepeatTimes;
	}

	@Override
	public R action(DefaultEntity<T, R> entity, Map<String, WorkerWrapper> workerWrappers) {
		// The cast is unchecked: the entity must carry a List<BpmExecErrPo>, and a list with other
		// element types fails with ClassCastException only when its elements are read, not at this
		// line.
		List<BpmExecErrPo> input = (List<BpmExecErrPo>) entity.getInput();
		// bpmInstService and bpmProcInstService have the same type and take separate positions, so
		// swapping them in the constructor changes which one exec uses for each role without any
		// compile error.
		BpmAsyncUtil.exec(bpmInstService, bpmBoService, tokenService, bpmExecErrRepository, bpmExecParamsRepository, bpmProcInstService, bpmTaskActionService, bpmInstRepository,
				bpmTaskRepository, input, delete, maxRepeatTimes);
		return null;
	}

	@Override
	public R defaultValue() {
		return null;
	}

}

/*
 * Runs the recovery of one process task as a step of the async framework. The fields captured at
 * construction, including the request attributes and the MDC map, go to a new
 * ProccessTaskRecoverRunner on each action call, which runs it on the calling thread and returns
 * null.
 */
package com.lc.ibps.bpmn.async.jd;

import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.service.runner.ProccessTaskRecoverRunner;

import java.io.Serializable;
import java.util.Map;

import org.springframework.web.context.request.RequestAttributes;

/**
 * 恢复任务
 * 
 */
public class ProccessTasksWorker<T, R> implements IWorker<DefaultEntity<T, R>, R>, Serializable {
	private static final long serialVersionUID = 1L;

	private final BpmProcInstService bpmProcInstService;
	private final ContextBaseModelVo contextVo;
    private final RequestAttributes requestAttributes;
	private final Map<String, String> mdcMap;
	private final String taskId;
	private final AsyncRedissonManager asyncRedissonManager;
	private final AsyncConfig asyncConfig;

	private final boolean businessAsync;
	/**
	 * businessAsync, force and delete are adjacent booleans passed by position, so their order
	 * must agree between the constructor callers, this class and the runner's constructor.
	 */
	private final boolean force;
	private final boolean delete;
	private final String optIp;

	public ProccessTasksWorker(final BpmProcInstService bpmProcInstService, final ContextBaseModelVo contextVo, final RequestAttributes requestAttributes,
			final Map<String, String> mdcMap, final String taskId, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, final boolean businessAsync, final boolean force,
			final boolean delete, final String optIp) {
		this.bpmProcInstService = bpmProcInstService;
		this.contextVo = contextVo;
		this.requestAttributes = requestAttributes;
		this.mdcMap = mdcMap;
		this.taskId = taskId;
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig;

		this.businessAsync = businessAsync;
		this.force = force;
		this.delete = delete;
		this.optIp = optIp;
	}

	@Override
	public R action(DefaultEntity<T, R> entity, Map<String, WorkerWrapper> workerWrappers) {
		// The entity argument is not read: the task to recover comes only from taskId and the
		// other captured fields.
		ProccessTaskRecoverRunner runner = new ProccessTaskRecoverRunner(bpmProcInstService, contextVo, requestAttributes, mdcMap, taskId, asyncRedissonManager, asyncConfig, businessAsync,
				force, delete, optIp);
		try {
			runner.call();
			return null;
		} catch (Exception e) {
			// Checked exceptions from call() are rethrown unchecked with the original as cause,
			// because action cannot declare them.
			throw new RuntimeException(e);
		}
	}

	@Override
	public R defaultValue() {
		return null;
	}

}

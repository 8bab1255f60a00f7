/*
 * Runs the ending of one process task as a step of the async framework. The constructor captures
 * every input the end needs, including the caller's context, request attributes and MDC map. Each
 * action call builds a new ProccessEndRunner from those fields and runs it on the calling thread,
 * returning null.
 */
package com.lc.ibps.bpmn.async.jd;

import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.service.runner.ProccessEndRunner;

import java.io.Serializable;
import java.util.Map;

import org.springframework.web.context.request.RequestAttributes;

/**
 * 结束流程实例任务
 * 
 */
public class ProccessEndsWorker<T, R> implements IWorker<DefaultEntity<T, R>, R>, Serializable {
	private static final long serialVersionUID = 1L;

	private final BpmTaskManagerService bpmTaskManagerService;
	private final ContextBaseModelVo contextVo;
    /**
     * The request attributes and mdcMap are captured at construction, so the runner built in
     * action receives the caller's values even when action runs later on a different thread.
     */
    private final RequestAttributes requestAttributes;
	private final Map<String, String> mdcMap;
	private final String taskId;
	private final String cause;
	private final String curUser;
	/**
	 * taskIdInstIdMap and instIdMap are passed to the runner by reference, so any change the
	 * runner makes to them is visible to whoever built this worker.
	 */
	private final Map<String, String> taskIdInstIdMap;
	private final Map<String, Integer> instIdMap;
	private final Boolean ignorePermission;
	private final AsyncRedissonManager asyncRedissonManager;
	private final AsyncConfig asyncConfig;

	private final boolean businessAsync;
	private final boolean force;
	private final boolean delete;
	private final String optIp;

	public ProccessEndsWorker(final BpmTaskManagerService bpmTaskManagerService, final ContextBaseModelVo contextVo, final RequestAttributes requestAttributes,
			final Map<String, String> mdcMap, final String taskId, final String cause, final String curUser, final Map<String, String> taskIdInstIdMap,
			final Map<String, Integer> instIdMap, final Boolean ignorePermission, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, final boolean businessAsync,
			final boolean force, final boolean delete, final String optIp) {
		this.bpmTaskManagerService = bpmTaskManagerService;
		this.contextVo = contextVo;
		this.requestAttributes = requestAttributes;
		this.mdcMap = mdcMap;
		this.taskId = taskId;
		this.cause = cause;
		this.curUser = curUser;
		this.taskIdInstIdMap = taskIdInstIdMap;
		this.instIdMap = instIdMap;
		this.ignorePermission = ignorePermission;
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig;

		this.businessAsync = businessAsync;
		this.force = force;
		this.delete = delete;
		this.optIp = optIp;
	}

	@Override
	public R action(DefaultEntity<T, R> entity, Map<String, WorkerWrapper> workerWrappers) {
		// A new runner is built on every call from the same captured fields. The arguments are
		// positional and several share a type (three booleans, several Strings), so their order
		// must match ProccessEndRunner's constructor exactly.
		ProccessEndRunner runner = new ProccessEndRunner(bpmTaskManagerService, contextVo, requestAttributes, mdcMap, taskId, cause, curUser, taskIdInstIdMap, instIdMap, ignorePermission,
				asyncRedissonManager, asyncConfig, businessAsync, force, delete, optIp);
		try {
			runner.call();
			return null;
		} catch (Exception e) {
			// action cannot declare checked exceptions, so any failure from call() is wrapped in a
			// RuntimeException that keeps the original as its cause, and the framework sees the
			// step as failed.
			throw new RuntimeException(e);
		}
	}

	@Override
	public R defaultValue() {
		return null;
	}

}

/*
 * Ends a batch of process items one after another. call() binds the caller's context, request
 * attributes and MDC to the current thread. It then wraps each id in values in a
 * ProccessEndsWorker that carries the same shared settings, and links the wrappers so that each
 * one depends on the one before it. Only the head of that chain is handed to AsyncEngine.execute.
 * Failures are returned rather than thrown, and thread-bound state is cleared in finally however
 * call() exits.
 */
package com.lc.ibps.bpmn.service.runner;

import com.google.common.collect.Lists;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.async.jd.AsyncEngine;
import com.lc.ibps.bpmn.async.jd.DefaultCallback;
import com.lc.ibps.bpmn.async.jd.DefaultEntity;
import com.lc.ibps.bpmn.async.jd.ProccessEndsWorker;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Implements Callable<Exception> so the submitter reads any failure from the Future's result; null
 * means the chain ran without an exception or there was nothing to do.
 */
public class ProccessEndsRunner implements Callable<Exception> { 
	private final BpmTaskManagerService bpmTaskManagerService;
	private final ContextBaseModelVo contextVo;
	private final RequestAttributes requestAttributes;
	private final Map<String, String> mdcMap;
	private final List<String> values;
	private final String cause;
	private final String curUser;
	/**
	 * These two map instances are passed unchanged to every worker built in call(), so all workers
	 * in one batch share them.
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

	public ProccessEndsRunner(BpmTaskManagerService bpmTaskManagerService, ContextBaseModelVo contextVo,
			RequestAttributes requestAttributes, Map<String, String> mdcMap, List<String> values, String cause,
			String curUser, Map<String, String> taskIdInstIdMap, Map<String, Integer> instIdMap,
			Boolean ignorePermission, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig,
			boolean businessAsync, boolean force, boolean delete, String optIp) {
		super();
		this.bpmTaskManagerService = bpmTaskManagerService;
		this.contextVo = contextVo;
		this.requestAttributes = requestAttributes;
		this.mdcMap = mdcMap;
		this.values = values;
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
	public Exception call() throws Exception {
		try {
			// An empty values list returns null before any context is bound, and the finally block
			// still runs its resets.
			if(BeanUtils.isEmpty(values)){
				return null;
			}
			// The constructor captures these values from the submitting side; binding them here
			// makes them visible to code on this thread until finally undoes them.
			ContextUtil.setContextVo(contextVo);
			RequestContextHolder.setRequestAttributes(requestAttributes);
			LogUtil.setMDC(mdcMap);
			List<WorkerWrapper> workerWrappers = Lists.newArrayList();
			WorkerWrapper firstWorkerWrapper = null, beforeWorkerWrapper = null;
			// Builds a linear chain. For values [a, b, c], a's wrapper gets depend(null) because
			// beforeWorkerWrapper is still unset, b depends on a, c depends on b, and
			// firstWorkerWrapper ends as a.
			for (String taskId : values) {
				DefaultEntity<String, Void> execEntity = new DefaultEntity<String, Void>(taskId);
				ProccessEndsWorker<String, Void> execWorker = new ProccessEndsWorker<String, Void>(bpmTaskManagerService,
						contextVo, requestAttributes, mdcMap, taskId, cause, curUser, taskIdInstIdMap, instIdMap,
						ignorePermission, asyncRedissonManager, asyncConfig, businessAsync, force, delete, optIp);
				DefaultCallback<String, Void> execCallback = new DefaultCallback<String, Void>();
				WorkerWrapper<DefaultEntity<String, Void>, Void> execWorkerWrapper = new WorkerWrapper
						.Builder().worker(execWorker)
						.callback(execCallback).param(execEntity).depend(beforeWorkerWrapper).build();
				workerWrappers.add(execWorkerWrapper);
				beforeWorkerWrapper = execWorkerWrapper;
				if (Objects.isNull(firstWorkerWrapper)) {
					firstWorkerWrapper = execWorkerWrapper;
				}
			}
			// Only the head wrapper is passed, and the rest are reached through their depend
			// links. The first argument evaluates to 1000 * 60 * 30 = 1,800,000, which is 30
			// minutes if read as milliseconds.
			AsyncEngine.execute(1000L * 60L * 30L, null, firstWorkerWrapper);
		} catch(Exception e){
			return e;
		} finally {
			// This runs on every exit, including the empty-list return, so a reused thread keeps
			// none of this batch's request attributes, tenant, context or data source selection.
			RequestContextHolder.resetRequestAttributes();
			TenantContext.clear();
			ContextUtil.cleanAll();
			DbContextHolder.clearDataSource();
		}
		return null;
	}
}

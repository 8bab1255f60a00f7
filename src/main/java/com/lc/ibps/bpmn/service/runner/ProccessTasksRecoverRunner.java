/*
 * Recovers a batch of process items in sequence. call() binds the supplied context, request
 * attributes and MDC to the current thread, wraps each id in a ProccessTasksWorker built around
 * bpmProcInstService and the shared async settings, and links every wrapper to the one before it.
 * The chain's head is passed to AsyncEngine.execute. An exception is returned as the result
 * instead of being thrown, and the finally block resets the thread's request, tenant and context
 * state.
 */
package com.lc.ibps.bpmn.service.runner;

import com.google.common.collect.Lists;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.async.jd.AsyncEngine;
import com.lc.ibps.bpmn.async.jd.DefaultCallback;
import com.lc.ibps.bpmn.async.jd.DefaultEntity;
import com.lc.ibps.bpmn.async.jd.ProccessTasksWorker;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The Callable's result is the failure, if any, so null signals that nothing went wrong or that
 * values was empty.
 */
public class ProccessTasksRecoverRunner implements Callable<Exception> { 
	private final BpmProcInstService bpmProcInstService;
	private final ContextBaseModelVo contextVo;
	private final RequestAttributes requestAttributes;
	private final Map<String, String> mdcMap;
	private final List<String> values;
	private final AsyncRedissonManager asyncRedissonManager;
	private final AsyncConfig asyncConfig;
	private final boolean businessAsync;
	private final boolean force;
	private final boolean delete;
	private final String optIp;

	public ProccessTasksRecoverRunner(BpmProcInstService bpmProcInstService, ContextBaseModelVo contextVo,
			RequestAttributes requestAttributes, Map<String, String> mdcMap, List<String> values,
			AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, boolean businessAsync, boolean force, boolean delete, String optIp) {
		super();
		this.bpmProcInstService = bpmProcInstService;
		this.contextVo = contextVo;
		this.requestAttributes = requestAttributes;
		this.mdcMap = mdcMap;
		this.values = values;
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
			// With no ids there is no chain to run; null is returned before the context is set,
			// though finally still resets it.
			if(BeanUtils.isEmpty(values)){
				return null;
			}
			// These thread-bound values arrive through the constructor and stay set for the rest
			// of call(), while the workers are built and the chain is executed.
			ContextUtil.setContextVo(contextVo);
			RequestContextHolder.setRequestAttributes(requestAttributes);
			LogUtil.setMDC(mdcMap);
			List<WorkerWrapper> workerWrappers = Lists.newArrayList();
			WorkerWrapper firstWorkerWrapper = null, beforeWorkerWrapper = null;
			// Each id gets its own worker and wrapper. depend(beforeWorkerWrapper) ties it to the
			// previous id's wrapper, so ids [x, y] give x depending on null and y depending on x,
			// with x kept as firstWorkerWrapper.
			for (String taskId : values) {
				DefaultEntity<String, Void> execEntity = new DefaultEntity<String, Void>(taskId);
				ProccessTasksWorker<String, Void> execWorker = new ProccessTasksWorker<String, Void>(bpmProcInstService,
						contextVo, requestAttributes, mdcMap, taskId, asyncRedissonManager, asyncConfig, businessAsync, force, delete, optIp);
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
			// Only firstWorkerWrapper is handed over, and later wrappers follow through their
			// depend links. The timeout-style first argument is 1000 * 60 * 30 = 1,800,000.
			AsyncEngine.execute(1000L * 60L * 30L, null, firstWorkerWrapper);
		} catch(Exception e){
			// Returning the exception lets the submitter inspect it through the Future without
			// catching it.
			return e;
		} finally {
			// Clearing in finally keeps the next job on a pooled thread from seeing this run's
			// request attributes, tenant or context.
			RequestContextHolder.resetRequestAttributes();
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}
}

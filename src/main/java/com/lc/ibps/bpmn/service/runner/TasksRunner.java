/*
 * Finishes several tasks in a fixed order. call() binds the context, request attributes and MDC,
 * then makes one copy of the finish command for each task id, narrowed to that id. Each copy goes
 * into a TasksWorker together with the shared services and async flags. The wrappers are linked so
 * that every task depends on the previous one, and the head is passed to AsyncEngine.execute. An
 * exception is returned as the result, and finally clears the thread-bound state.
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
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.async.jd.AsyncEngine;
import com.lc.ibps.bpmn.async.jd.DefaultCallback;
import com.lc.ibps.bpmn.async.jd.DefaultEntity;
import com.lc.ibps.bpmn.async.jd.TasksWorker;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.springframework.web.context.request.RequestContextHolder;

/**
 * Implements Callable<Exception> so that null means success or an empty batch, and a non-null
 * value is the failure.
 */
public class TasksRunner implements Callable<Exception> { 
	private BpmProcInstService bpmInstService;
	private BpmBoService bpmBoService;
	private final BpmTaskActionService bpmTaskActionService;
	private final ContextBaseModelVo contextVo;
	private final IbpsTaskFinishCmd cmd;
	private final List<String> values;
	private final AsyncRedissonManager asyncRedissonManager;
	private final AsyncConfig asyncConfig;
	private final boolean businessAsync;
	private final boolean force;
	private final boolean delete;

	public TasksRunner(BpmProcInstService bpmInstService, BpmBoService bpmBoService,
			BpmTaskActionService bpmTaskActionService, ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd,
			List<String> values, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, boolean businessAsync, boolean force, boolean delete) {
		super();
		this.bpmInstService = bpmInstService;
		this.bpmBoService = bpmBoService;
		this.bpmTaskActionService = bpmTaskActionService;
		this.contextVo = contextVo;
		this.cmd = cmd;
		this.values = values;
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig;
		this.businessAsync = businessAsync;
		this.force = force;
		this.delete = delete;
	}

	@Override
	public Exception call() throws Exception {
		// innerCmd starts as the template cmd; inside the loop it is reassigned to each per-task
		// copy in turn.
		IbpsTaskFinishCmd innerCmd = cmd;
		try {
			// With no task ids, null is returned before any context is bound; the finally resets
			// still run.
			if(BeanUtils.isEmpty(values)){
				return null;
			}
			ContextUtil.setContextVo(contextVo);
			// Request attributes and MDC come from the template command because no per-task copy
			// exists yet; at this point innerCmd is still cmd.
			RequestContextHolder.setRequestAttributes(cmd.getServletRequestAttributes());
			LogUtil.setMDC(innerCmd.getMDC());
			List<WorkerWrapper> workerWrappers = Lists.newArrayList();
			WorkerWrapper firstWorkerWrapper = null, beforeWorkerWrapper = null;
			for (String taskId : values) {
				// A new copy is made on every pass, and the setters act on that copy rather than
				// on cmd, so each worker gets a command narrowed to its own taskId with taskIds
				// nulled.
				innerCmd = (IbpsTaskFinishCmd) BeanUtils.copy(cmd);
				innerCmd.setTaskIds(null);
				innerCmd.setTaskId(taskId);
				DefaultEntity<String, Void> execEntity = new DefaultEntity<String, Void>(taskId);
				TasksWorker<String, Void> execWorker = new TasksWorker<String, Void>(bpmInstService, bpmBoService, bpmTaskActionService,
						contextVo, innerCmd, taskId, asyncRedissonManager, asyncConfig, businessAsync, force, delete);
				DefaultCallback<String, Void> execCallback = new DefaultCallback<String, Void>();
				// Linking to beforeWorkerWrapper enforces the order of values. For ids [t1, t2,
				// t3], t1 depends on null, t2 on t1 and t3 on t2, and firstWorkerWrapper stays t1.
				WorkerWrapper<DefaultEntity<String, Void>, Void> execWorkerWrapper = new WorkerWrapper
						.Builder().worker(execWorker)
						.callback(execCallback).param(execEntity).depend(beforeWorkerWrapper).build();
				workerWrappers.add(execWorkerWrapper);
				beforeWorkerWrapper = execWorkerWrapper;
				if (Objects.isNull(firstWorkerWrapper)) {
					firstWorkerWrapper = execWorkerWrapper;
				}
			}
			// Only the head wrapper is passed, and the others are reached through their depend
			// links. The first argument is 1000 * 60 * 30 = 1,800,000.
			AsyncEngine.execute(1000L * 60L * 30L, null, firstWorkerWrapper);
		} catch(Exception e){
			// The exception becomes the Callable's result instead of propagating.
			return e;
		} finally {
			// Running in finally means these resets happen after success, after failure and after
			// the empty-list return alike.
			RequestContextHolder.resetRequestAttributes();
			TenantContext.clear();
			ContextUtil.cleanAll();
			DbContextHolder.clearDataSource();
		}
		return null;
	}
}

/*
 * Finishes a single task on the current thread and publishes its async status around the work.
 * call() narrows a shared finish command to one task id and binds context, request attributes and
 * MDC. Then it takes one of three paths: when asyncConfig.getQueue() is false it counts the job in
 * and finishes the task; when the queue is on and force is set it finishes the task without
 * counting; otherwise it only publishes a waiting status. Errors are published as FAILURE and
 * returned. The counter is decremented and thread state is cleared in finally.
 */
package com.lc.ibps.bpmn.service.runner;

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
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.utils.BpmAsyncUtil;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Returns the exception rather than throwing it, so callers check the Future's value; null means
 * the task step completed.
 */
public class TaskRunner implements Callable<Exception> { 
	private static final Logger logger = LoggerFactory.getLogger(TaskRunner.class);
	private BpmProcInstService bpmInstService;
	private BpmBoService bpmBoService;
	private final BpmTaskActionService bpmTaskActionService;
	private final ContextBaseModelVo contextVo;
	private final IbpsTaskFinishCmd cmd;
	private final String taskId;
	private final AsyncRedissonManager asyncRedissonManager;
	private final AsyncConfig asyncConfig;
	private final boolean businessAsync;
	private final boolean force;
	private final boolean delete;

	public TaskRunner(BpmProcInstService bpmInstService, BpmBoService bpmBoService,
			BpmTaskActionService bpmTaskActionService, ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd, String taskId,
			AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, boolean businessAsync, boolean force, boolean delete) {
		super();
		this.bpmInstService = bpmInstService;
		this.bpmBoService = bpmBoService;
		this.bpmTaskActionService = bpmTaskActionService;
		this.contextVo = contextVo;
		this.cmd = cmd;
		this.taskId = taskId;
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig;
		this.businessAsync = businessAsync;
		this.force = force;
		this.delete = delete;
	}

	@Override
	public Exception call() throws Exception {
		IbpsTaskFinishCmd innerCmd = cmd;// 出错时上报异常使用该cmd
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("########################finishTasks.inner.{}", taskId);
			}
			ContextUtil.setContextVo(contextVo);
			// The setters below act on the object returned by BeanUtils.copy, not on cmd, so each
			// runner targets only its own taskId with taskIds nulled.
			innerCmd = (IbpsTaskFinishCmd) BeanUtils.copy(cmd);
			innerCmd.setTaskId(taskId);
			innerCmd.setTaskIds(null);
			// Request attributes and MDC are read from the narrowed command, so they are whatever
			// the command carried when it was submitted.
			RequestContextHolder.setRequestAttributes(innerCmd.getServletRequestAttributes());
			LogUtil.setMDC(innerCmd.getMDC());
			// Without the queue, the job is counted via increment before running, and the
			// decrement in finally is gated on the same getQueue() check.
			if (!asyncConfig.getQueue()) {
				BpmAsyncUtil.increment(businessAsync, asyncRedissonManager, asyncConfig);
				BpmAsyncUtil.publishTaskRunning(bpmInstService, bpmBoService, contextVo, innerCmd);
				bpmTaskActionService.finishTaskInner(innerCmd, taskId);
				BpmAsyncUtil.publishTaskSuccessful(bpmInstService, bpmBoService, contextVo, innerCmd, delete);
			} else if(force){
				BpmAsyncUtil.publishTaskRunning(bpmInstService, bpmBoService, contextVo, innerCmd);
				bpmTaskActionService.finishTaskInner(innerCmd, taskId);
				BpmAsyncUtil.publishTaskSuccessful(bpmInstService, bpmBoService, contextVo, innerCmd, delete);
			} else {
				// With the queue on and no force, no work is done here; only a waiting status is
				// published.
				BpmAsyncUtil.publishTaskWaiting(bpmInstService, bpmBoService, contextVo, innerCmd);
			}
		} catch(Exception e){
			// innerCmd may still be the original cmd if BeanUtils.copy failed, so the error report
			// always has a command. The status is FAILURE under the "task" label.
			BpmAsyncUtil.publishBpmTaskError(bpmInstService, bpmBoService, "task", innerCmd, e, BpmnAsyncStatus.FAILURE, false, false);
			return e;
		} finally {
			// This decrement matches the increment on the non-queue path; the queue paths never
			// incremented, so they skip it.
			if (!asyncConfig.getQueue()) {
				BpmAsyncUtil.decrement(businessAsync, asyncRedissonManager);
			}
			// These resets run on every exit so that the pooled thread does not carry this task's
			// request, tenant, context or data source selection into later work.
			RequestContextHolder.resetRequestAttributes();
			TenantContext.clear();
			ContextUtil.cleanAll();
			DbContextHolder.clearDataSource();
		}
		
		return null;
	}
}

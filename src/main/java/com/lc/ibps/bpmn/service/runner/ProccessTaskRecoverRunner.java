/*
 * Recovers one task on a worker thread. The caller's context, request attributes and logging MDC
 * are first restored onto that thread. The task is then either recovered through
 * BpmProcInstService, with running and successful statuses published around it, or only marked
 * waiting. The finally block lowers the async counter when the queue is off and clears the
 * request, tenant, context and data-source state bound to the thread.
 */
package com.lc.ibps.bpmn.service.runner;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.utils.BpmAsyncUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Recovers a single suspended task and publishes its status as running, successful, waiting or failed.
 * Errors are reported and then returned rather than thrown.
 */
public class ProccessTaskRecoverRunner implements Callable<Exception> {
	private static final Logger logger = LoggerFactory.getLogger(ProccessTaskRecoverRunner.class);
	private final BpmProcInstService bpmProcInstService;
	/**
	 * Captured on the submitting thread; call installs it here because it is held per thread.
	 */
	private final ContextBaseModelVo contextVo;
	private final RequestAttributes requestAttributes;
	private final Map<String, String> mdcMap;
	private final String taskId;
	private final AsyncRedissonManager asyncRedissonManager;
	private final AsyncConfig asyncConfig;
	/**
	 * Passed to both increment and decrement so the two calls use the same counter.
	 */
	private final boolean businessAsync;
	/**
	 * Read only when the queue is on; with the queue off the task is recovered whatever its value.
	 */
	private final boolean force;
	/**
	 * Used only by the success publication.
	 */
	private final boolean delete;
	private final String optIp;

	public ProccessTaskRecoverRunner(BpmProcInstService bpmProcInstService, ContextBaseModelVo contextVo,
			RequestAttributes requestAttributes, Map<String, String> mdcMap, String taskId,
			AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, boolean businessAsync, boolean force, boolean delete, String optIp) {
		super();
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
	public Exception call() throws Exception {
		// Computed before the try so the catch block can report the same action key.
		String actionType = ActionType.RECOVER.getKey();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("########################recoverTask.inner.{}", taskId);
			}
			// Each of these three is bound to the current thread, so the caller's values must be
			// set again on this thread before any service or publish call.
			ContextUtil.setContextVo(contextVo);
			RequestContextHolder.setRequestAttributes(requestAttributes);
			LogUtil.setMDC(mdcMap);
			// A one-element list because the publish helpers take lists of task ids.
			List<String> taskIds = Lists.newArrayList(taskId);
			// Same rules as TaskRunner: with the queue off the task is recovered now and counted (the finally
			// block lowers the counter under the same check); with the queue on, force recovers it at once
			// without counting; otherwise the task is only marked waiting.
			if (!asyncConfig.getQueue()) {
				BpmAsyncUtil.increment(businessAsync, asyncRedissonManager, asyncConfig);
				BpmAsyncUtil.publishTaskSuspendOrRecoverRunning(contextVo, taskIds, actionType, optIp);
				bpmProcInstService.recoverTask(taskId);
				BpmAsyncUtil.publishTaskSuspendOrRecoverSuccessful(contextVo, taskIds, actionType, optIp, delete);
			} else if (force) {
				BpmAsyncUtil.publishTaskSuspendOrRecoverRunning(contextVo, taskIds, actionType, optIp);
				bpmProcInstService.recoverTask(taskId);
				BpmAsyncUtil.publishTaskSuspendOrRecoverSuccessful(contextVo, taskIds, actionType, optIp, delete);
			} else {
				// Nothing is recovered on this path; the waiting status is all that is written.
				BpmAsyncUtil.publishTaskSuspendOrRecoverWaiting(contextVo, taskIds, actionType, optIp);
			}
		} catch (Exception e) {
			// The error is reported against the single task id with FAILURE status, and with no
			// cause.
			BpmAsyncUtil.publishBpmTaskErrorByTaskIds("task", actionType, taskId, e, BpmnAsyncStatus.FAILURE, null, false, optIp, false, false);
			// Returning rather than throwing means Future.get hands the exception back directly
			// instead of wrapping it in ExecutionException.
			return e;
		} finally {
			// Runs on success and failure alike, pairing with the increment made in the try when
			// the queue is off.
			if (!asyncConfig.getQueue()) {
				BpmAsyncUtil.decrement(businessAsync, asyncRedissonManager);
			}
			// Clears the thread-bound state so this worker thread does not carry this job's
			// request, tenant, context or data source into its next job.
			RequestContextHolder.resetRequestAttributes();
			TenantContext.clear();
			ContextUtil.cleanAll();
			DbContextHolder.clearDataSource();
		}

		// Null tells whoever reads the result that recovery succeeded.
		return null;
	}
}

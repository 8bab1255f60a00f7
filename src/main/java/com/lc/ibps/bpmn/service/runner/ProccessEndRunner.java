package com.lc.ibps.bpmn.service.runner;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.utils.BpmAsyncUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Ends the process of a single task and publishes its status as running, successful, waiting or failed.
 * Errors are reported and then returned rather than thrown.
 * <p>
 * taskIdInstIdMap gives the instance of a task; instIdMap, shared by the runners of one chain (which run one
 * after another), holds the instances that the chain has ended, so that an instance reached again through a
 * later task is not ended twice.
 */
public class ProccessEndRunner implements Callable<Exception> {
	private static final Logger logger = LoggerFactory.getLogger(ProccessEndRunner.class);
	private final BpmTaskManagerService bpmTaskManagerService;
	private final ContextBaseModelVo contextVo;
	private final RequestAttributes requestAttributes;
	private final Map<String, String> mdcMap;
	private final String taskId;
	private final String cause;
	private final String curUser;
	private final Map<String, String> taskIdInstIdMap;
	private final Map<String, Integer> instIdMap;
	private final Boolean ignorePermission;
	private final AsyncRedissonManager asyncRedissonManager;
	private final AsyncConfig asyncConfig;
	private final boolean businessAsync;
	private final boolean force;
	private final boolean delete;
	private final String optIp;

	public ProccessEndRunner(BpmTaskManagerService bpmTaskManagerService, ContextBaseModelVo contextVo,
			RequestAttributes requestAttributes, Map<String, String> mdcMap, String taskId, String cause,
			String curUser, Map<String, String> taskIdInstIdMap, Map<String, Integer> instIdMap,
			Boolean ignorePermission, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig,
			boolean businessAsync, boolean force, boolean delete, String optIp) {
		super();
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
	public Exception call() throws Exception {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("########################endProcess.inner.{}", taskId);
			}
			ContextUtil.setContextVo(contextVo);
			RequestContextHolder.setRequestAttributes(requestAttributes);
			LogUtil.setMDC(mdcMap);
			List<String> taskIds = Lists.newArrayList(taskId);
			// Same rules as TaskRunner: with the queue off the process is ended now and counted (the finally
			// block lowers the counter under the same check); with the queue on, force ends it at once without
			// counting; otherwise the task is only marked waiting.
			if (!asyncConfig.getQueue()) {
				BpmAsyncUtil.increment(businessAsync, asyncRedissonManager, asyncConfig);
				BpmAsyncUtil.publishTaskEndRunning(taskIds, cause, curUser, ignorePermission, optIp);
				endProcess();
				BpmAsyncUtil.publishTaskEndSuccessful(taskIds, cause, curUser, ignorePermission, optIp, delete);
			} else if (force) {
				BpmAsyncUtil.publishTaskEndRunning(taskIds, cause, curUser, ignorePermission, optIp);
				endProcess();
				BpmAsyncUtil.publishTaskEndSuccessful(taskIds, cause, curUser, ignorePermission, optIp, delete);
			} else {
				BpmAsyncUtil.publishTaskEndWaiting(taskIds, cause, curUser, ignorePermission, optIp);
			}
		} catch (Exception e) {
			BpmAsyncUtil.publishBpmTaskErrorByTaskIds("task", ActionType.END_PROCESS.getKey(), taskId, e, BpmnAsyncStatus.FAILURE, cause,
					Boolean.TRUE.equals(ignorePermission), optIp, false, false);
			return e;
		} finally {
			if (!asyncConfig.getQueue()) {
				BpmAsyncUtil.decrement(businessAsync, asyncRedissonManager);
			}
			RequestContextHolder.resetRequestAttributes();
			TenantContext.clear();
			ContextUtil.cleanAll();
			DbContextHolder.clearDataSource();
		}

		return null;
	}

	private void endProcess() {
		String instId = Objects.isNull(taskIdInstIdMap) ? null : taskIdInstIdMap.get(taskId);
		boolean tracked = StringUtil.isNotBlank(instId) && Objects.nonNull(instIdMap);
		if (tracked && instIdMap.containsKey(instId)) {
			// Ended by an earlier task of this chain, together with this task.
			return;
		}
		bpmTaskManagerService.endProcessByTaskId(taskId, cause);
		if (tracked) {
			instIdMap.put(instId, 1);
		}
	}
}

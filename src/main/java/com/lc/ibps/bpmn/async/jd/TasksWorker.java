/*
 * Finishes one task through a TaskRunner inside the async framework. The constructor keeps the
 * finish command, the task id, the services and three flags. Each action call builds a new
 * TaskRunner from them, runs it on the calling thread and returns null.
 */
package com.lc.ibps.bpmn.async.jd;

import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.service.runner.TaskRunner;

import java.io.Serializable;
import java.util.Map;

/**
 * 任务作业类
 * 
 */
public class TasksWorker<T, R> implements IWorker<DefaultEntity<T, R>, R>, Serializable {
	private static final long serialVersionUID = 1L;

	private BpmProcInstService bpmInstService;
	private BpmBoService bpmBoService;
	private final BpmTaskActionService bpmTaskActionService;
	private final ContextBaseModelVo contextVo;
	/**
	 * Every runner this worker builds receives the same cmd object, so a runner that changes it
	 * affects later calls.
	 */
	private final IbpsTaskFinishCmd cmd;
	private final String taskId;
	private final AsyncRedissonManager asyncRedissonManager;
	private final AsyncConfig asyncConfig;

	private final boolean businessAsync;
	private final boolean force;
	/**
	 * No request attributes or MDC map are captured here, unlike the end and recover workers, so
	 * contextVo is the only caller context the runner receives.
	 */
	private final boolean delete;

	public TasksWorker(final BpmProcInstService bpmInstService, final BpmBoService bpmBoService, final BpmTaskActionService bpmTaskActionService, final ContextBaseModelVo contextVo,
			final IbpsTaskFinishCmd cmd, final String taskId, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, final boolean businessAsync, final boolean force,
			final boolean delete) {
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
	public R action(DefaultEntity<T, R> entity, Map<String, WorkerWrapper> workerWrappers) {
		TaskRunner runner = new TaskRunner(bpmInstService, bpmBoService, bpmTaskActionService, contextVo, cmd, taskId, asyncRedissonManager, asyncConfig, businessAsync,
				force, delete);
		try {
			runner.call();
			return null;
		} catch (Exception e) {
			// Checked failures from call() are wrapped in a RuntimeException with the original as
			// cause, because action cannot declare them.
			throw new RuntimeException(e);
		}
	}

	@Override
	public R defaultValue() {
		return null;
	}

}

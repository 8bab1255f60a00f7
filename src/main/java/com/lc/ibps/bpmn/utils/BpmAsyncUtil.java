/*
 * Records and replays asynchronous process and task executions as BpmExecErrPo rows. It also caps
 * how many business-async calls run at once, using a counter shared in Redis. Each publish method
 * builds rows through BpmExecErr and may send failure notices. It then either writes the rows on
 * the caller's thread or hands them to the DisruptorEngine as a deferred function that reinstalls
 * the captured user, tenant and data-source context. exec replays stored rows. A single row is
 * re-checked against the database, rebuilt into an IbpsTaskFinishCmd and finished, moving from
 * RUNNING to SUCCESSFUL or into retry or failure. Several rows are chained as dependent workers so
 * that they run one after another.
 */
package com.lc.ibps.bpmn.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.cmd.TaskFinishCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.TemplateType;
import com.lc.ibps.bpmn.api.constant.TemplateVar;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.async.jd.AsyncEngine;
import com.lc.ibps.bpmn.async.jd.DefaultCallback;
import com.lc.ibps.bpmn.async.jd.DefaultEntity;
import com.lc.ibps.bpmn.async.jd.DefaultWorker;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecParamsPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.message.util.MessageQueueProductorUtil;
import com.lc.ibps.cloud.mq.core.constants.ContentType;
import com.lc.ibps.cloud.mq.core.constants.MessageType;
import com.lc.ibps.form.api.IBoInstanceService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RAtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 待办任务工具类。
 * <p>
 * Static helpers for asynchronous task execution records (BpmExecErrPo): a concurrency counter
 * shared through Redis, state records written through the Disruptor queue or directly, failure
 * notices, and the replay of stored task actions.
 */
public class BpmAsyncUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmAsyncUtil.class);

	/**
	 * Raises the shared concurrency counter only for business-async calls, and rejects the call
	 * once the limit is passed. The counter is raised before the comparison, so the value that
	 * fails the check is already stored in Redis. Example: with a configured limit of 10 and the
	 * counter reaching 12, overSize is 2 and the exception carries 2 and 10 as its arguments.
	 */
	public static void increment(boolean businessAsync, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig) {
		if (!businessAsync) {
			return;
		}
		// The counter is fetched under the shared CONCURRENT_SIZE key, so every node using the
		// same Redis sees one common count.
		RAtomicLong concurrentSize = asyncRedissonManager.getSize(AsyncRedissonManager.CONCURRENT_SIZE);
		long current = concurrentSize.incrementAndGet();
		if (current > asyncConfig.getConcurrentSize()) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("ConcurrentSize={}, current={}.", asyncConfig.getConcurrentSize(), current);
			}
			// The message reports how far the count has gone past the limit, not the raw count.
			long overSize = current - asyncConfig.getConcurrentSize();
			throw new BaseException(StateEnum.ERROR_BPMN_CONCURRENT_OVER_LIMIT.getCode(), String.format(StateEnum.ERROR_BPMN_CONCURRENT_OVER_LIMIT.getText(), overSize, asyncConfig.getConcurrentSize()), new Object[] { overSize, asyncConfig.getConcurrentSize() });
		}
	}

	/**
	 * Counterpart of increment. It lowers the same Redis counter only when businessAsync is true,
	 * so callers must pass the same flag to both calls for the count to balance.
	 */
	public static void decrement(boolean businessAsync, AsyncRedissonManager asyncRedissonManager) {
		if (!businessAsync) {
			return;
		}
		RAtomicLong concurrentSize = asyncRedissonManager.getSize(AsyncRedissonManager.CONCURRENT_SIZE);
		// decrementAndGet returns the new value atomically; it is logged only at debug level and
		// is never compared with the limit.
		long current = concurrentSize.decrementAndGet();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Concurrent current={}.", current);
		}
	}

	/**
	 * Marks the task command's records as PENDDING through the asynchronous queue (sync=false), so
	 * the caller does not wait for the database write.
	 */
	public static void publishTaskWaiting(BpmProcInstService bpmInstService, BpmBoService bpmBoService, ContextBaseModelVo vo, TaskFinishCmd taskCmd) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("publishTaskWaiting.");
		}
		BpmAsyncUtil.publishBpmTaskError(bpmInstService, bpmBoService, "task", taskCmd, null, BpmnAsyncStatus.PENDDING, false, false);
	}

	/**
	 * Marks the task command's records as RUNNING, again queued rather than written on the
	 * caller's thread.
	 */
	public static void publishTaskRunning(BpmProcInstService bpmInstService, BpmBoService bpmBoService, ContextBaseModelVo vo, TaskFinishCmd taskCmd) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("publishTaskRunning.");
		}
		BpmAsyncUtil.publishBpmTaskError(bpmInstService, bpmBoService, "task", taskCmd, null, BpmnAsyncStatus.RUNNING, false, false);
	}

	/**
	 * Writes the SUCCESSFUL state synchronously (sync=true). With delete=true the rows are removed
	 * instead of saved, so the success is settled before this method returns.
	 */
	public static void publishTaskSuccessful(BpmProcInstService bpmInstService, BpmBoService bpmBoService, ContextBaseModelVo vo, TaskFinishCmd taskCmd, boolean delete) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("publishTaskSuccessful.");
		}
		// No exception is passed, so sendMessage never fires here; it only reacts to FAILURE.
		BpmAsyncUtil.publishBpmTaskError(bpmInstService, bpmBoService, "task", taskCmd, null, BpmnAsyncStatus.SUCCESSFUL, delete, true);
	}

	/**
	 * Joins the task ids into one comma-separated string, for example [a, b] becomes "a,b", which
	 * buildBpmExecErrPoByTaskIds receives as a single argument.
	 */
	public static void publishTaskSuspendOrRecoverWaiting(ContextBaseModelVo vo, List<String> taskIds, String actionType, String optIp) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("publishTaskSuspendOrRecoverWaiting.");
		}
		StringJoiner joiner = new StringJoiner(",");
		for (String taskId : taskIds) {
			joiner.add(taskId);
		}
		// No opinion and no permission bypass are recorded for suspend and recover; the write is
		// queued asynchronously.
		publishBpmTaskErrorByTaskIds("task", actionType, joiner.toString(), null, BpmnAsyncStatus.PENDDING, null, false, optIp, false, false);
	}

	public static void publishTaskSuspendOrRecoverRunning(ContextBaseModelVo vo, List<String> taskIds, String actionType, String optIp) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("publishTaskSuspendOrRecoverRunning.");
		}
		StringJoiner joiner = new StringJoiner(",");
		for (String taskId : taskIds) {
			joiner.add(taskId);
		}
		publishBpmTaskErrorByTaskIds("task", actionType, joiner.toString(), null, BpmnAsyncStatus.RUNNING, null, false, optIp, false, false);
	}

	/**
	 * Same joining as the waiting variant, but written synchronously, and with delete=true the
	 * matching rows are removed.
	 */
	public static void publishTaskSuspendOrRecoverSuccessful(ContextBaseModelVo vo, List<String> taskIds, String actionType, String optIp, boolean delete) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("publishTaskSuspendOrRecoverSuccessful.");
		}
		StringJoiner joiner = new StringJoiner(",");
		for (String taskId : taskIds) {
			joiner.add(taskId);
		}
		publishBpmTaskErrorByTaskIds("task", actionType, joiner.toString(), null, BpmnAsyncStatus.SUCCESSFUL, null, false, optIp, delete, true);
	}

	/**
	 * End-process records always use the END_PROCESS action key; the cause is stored as the
	 * opinion. curUser is accepted but not passed on to the record builder.
	 */
	public static void publishTaskEndWaiting(List<String> taskIds, String cause, String curUser, Boolean ignorePermission, String optIp) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("publishTaskEndWaiting.");
		}
		StringJoiner joiner = new StringJoiner(",");
		for (String taskId : taskIds) {
			joiner.add(taskId);
		}
		// PENDDING state is queued asynchronously (sync=false).
		publishBpmTaskErrorByTaskIds("task", ActionType.END_PROCESS.getKey(), joiner.toString(), null, BpmnAsyncStatus.PENDDING, cause, ignorePermission, optIp, false, false);
	}

	public static void publishTaskEndRunning(List<String> taskIds, String cause, String curUser, Boolean ignorePermission, String optIp) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("publishTaskEndRunning.");
		}
		StringJoiner joiner = new StringJoiner(",");
		for (String taskId : taskIds) {
			joiner.add(taskId);
		}
		publishBpmTaskErrorByTaskIds("task", ActionType.END_PROCESS.getKey(), joiner.toString(), null, BpmnAsyncStatus.RUNNING, cause, ignorePermission, optIp, false, false);
	}

	/**
	 * The successful end state is written synchronously, so deletion or saving is done when this
	 * returns.
	 */
	public static void publishTaskEndSuccessful(List<String> taskIds, String cause, String curUser, Boolean ignorePermission, String optIp, boolean delete) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("publishTaskEndSuccessful.");
		}
		StringJoiner joiner = new StringJoiner(",");
		for (String taskId : taskIds) {
			joiner.add(taskId);
		}
		publishBpmTaskErrorByTaskIds("task", ActionType.END_PROCESS.getKey(), joiner.toString(), null, BpmnAsyncStatus.SUCCESSFUL, cause, ignorePermission, optIp, delete, true);
	}

	/**
	 * Records the state of a process-instance start. The row is built first so that a FAILURE
	 * notice can use it, and only then is it written. The write happens directly when no
	 * DisruptorEngine bean exists or sync is true; otherwise it is queued.
	 */
	public static void publishBpmInstError(String reqType, ProcInstCmd procInstCmd, Exception ex, BpmnAsyncStatus status, String actionType, boolean delete, boolean sync) {
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		// The row built here is the one queued; the synchronous branch below builds its own row
		// again from the same arguments.
		BpmExecErrPo executionInput = bpmExecErr.buildBpmInstExecErrPo(reqType, procInstCmd, ex, status, actionType);
		sendMessage(status, executionInput, ex);

		DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);
		// Without a Disruptor bean there is no queue, so the write always falls back to the
		// caller's thread.
		if (disruptorEngine == null) {
			LOGGER.warn("DisruptorEngine is null.");
			sync(reqType, procInstCmd, ex, status, actionType, delete);
			return;
		}

		if (sync) {
			sync(reqType, procInstCmd, ex, status, actionType, delete);
			return;
		}

		// The context is read on the caller's thread because the queued function may run on a
		// Disruptor consumer thread that has no request context.
		ContextBaseModelVo contextVo = ContextUtil.getContextVo();
		// The deferred writer either deletes the row by id or saves it, based on the captured
		// delete flag. Any exception is logged and swallowed, so a failed write never reaches the
		// publisher.
		Function<BpmExecErrPo, Void> execution = (vo) -> {
			if (BeanUtils.isEmpty(vo)) {
				return null;
			}

			try {
				// The captured context is reinstalled before the tenant lookup below, which reads
				// the current tenant id.
				ContextUtil.setContextVo(contextVo);

				// In multi-tenant mode the tenant's real data-source alias is selected for this
				// thread. A blank alias leaves the current data source unchanged.
				if (TenantUtil.isTenantEnabled()) {
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)) {
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
						TenantContext.setTenantDsAlias(dsAlias);
					}
				}
				BpmExecErr bpmExecErr0 = AppUtil.getBean(BpmExecErr.class);
				if (BeanUtils.isNotEmpty(vo)) {
					if (delete) {
						bpmExecErr0.delete(vo.getId());
					} else {
						bpmExecErr0.save(vo);
					}
				}
			} catch (Exception e) {
				LOGGER.error("流程错误日志记录失败:{}", e.getMessage(), e);
				return null;
			} finally {
				// Clearing context, tenant and data source in finally keeps the reused consumer
				// thread from carrying this tenant into the next event.
				ContextUtil.cleanAll();
				TenantContext.clear();
				DbContextHolder.clearDataSource();
			}
			return null;
		};

		// The model carries the row, the function that persists it, and the caller's logging MDC
		// so that log lines from the consumer keep the same trace values.
		DisruptorModel<BpmExecErrPo> model = new DisruptorModel<>();
		model.setContext(LogUtil.getMDC());
		model.setExecution(execution);
		model.setExecutionInput(executionInput);
		disruptorEngine.publishEvent(model);
	}

	/**
	 * 异步发送消息。
	 *
	 * @param status
	 * @param executionInput
	 * @param ex
	 */
	@SuppressWarnings("unchecked")
	private static void sendMessage(BpmnAsyncStatus status, BpmExecErrPo executionInput, Exception ex) {
		// Only FAILURE sends a notice; every other status returns without doing anything.
		if (BpmnAsyncStatus.FAILURE.equals(status)) {
			// 发送消息。
			String messageType = AppUtil.getProperty("auto.async.task.exec.message-type", MessageType.INNER.getValue());
			// The message-type property is a comma-separated list of channels, defaulting to the
			// inner channel. A blank value turns notices off.
			if (StringUtil.isNotBlank(messageType) && BeanUtils.isNotEmpty(executionInput)) {
				List<String> receivers = new ArrayList<>();
				// The notice goes only to the user who created the record.
				receivers.add(executionInput.getCreateBy());
				Map<String, Object> vars = Maps.newHashMap();
				String baseUrl = AppUtil.getProperty(TemplateVar.BASE_URL.getKey());
				vars.put(TemplateVar.BASE_URL.getKey(), baseUrl);
				String wechatBaseUrl = AppUtil.getProperty(TemplateVar.WECHAT_BASE_URL.getKey());
				vars.put(TemplateVar.WECHAT_BASE_URL.getKey(), wechatBaseUrl);
				String dingTalkBaseUrl = AppUtil.getProperty(TemplateVar.DINGTALK_BASE_URL.getKey());
				vars.put(TemplateVar.DINGTALK_BASE_URL.getKey(), dingTalkBaseUrl);
				vars.put(TemplateVar.TASK_SUBJECT.getKey(), executionInput.getSubject());
				// The cause text is the second element of the pair from analysisCauseWithState,
				// derived from the passed exception.
				String errMsg = ExceptionUtil.analysisCauseWithState(ex).getSecond();
				vars.put(TemplateVar.CAUSE.getKey(), errMsg);
				vars.put(TemplateVar.TASK_ID.getKey(), executionInput.getTaskId());
				NodeStatus nodeStatus = NodeStatus.fromKey(executionInput.getActionType());
				// When the action key has no NodeStatus, the raw action type is shown as the
				// action name instead.
				vars.put(TemplateVar.ACTION_NAME.getKey(), Objects.isNull(nodeStatus) ? executionInput.getActionType() : nodeStatus.getValue());
				vars.put("style", "error");
				// Each listed channel gets its own message. For example "inner,mail" sends two
				// messages with the same variables, each using the content type mapped from its
				// channel.
				String[] aryType = messageType.split(",");
				for (String type : aryType) {
					// Instance-start failures use the BPMN_START_FAILURE template, while the task
					// variants use BPMN_APPROVAL_FAILURE.
					MessageQueueProductorUtil.send("-1", null, type, receivers, null, null, null, ContentType.getByMessageType(type).name(), TemplateType.BPMN_START_FAILURE.getKey(), vars);
				}
			}
		}
	}

	/**
	 * Task counterpart of publishBpmInstError. A TaskFinishCmd can yield several rows, so rows are
	 * saved in a batch or deleted by their collected ids. The direct-versus-queued choice is the
	 * same.
	 */
	public static void publishBpmTaskError(BpmProcInstService bpmInstService, BpmBoService bpmBoService, String reqType, TaskFinishCmd taskCmd, Exception ex, BpmnAsyncStatus status, boolean delete, boolean sync) {
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		// The rows are built once here for the notice and the queued write; the sync branch
		// rebuilds them from the command.
		List<BpmExecErrPo> executionInput = bpmExecErr.buildBpmTaskExecErrPo(bpmInstService, bpmBoService, reqType, taskCmd, ex, status);
		// For FAILURE, one notice is sent per row, each addressed to that row's creator.
		sendMessage(status, executionInput, ex);

		DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);
		if (disruptorEngine == null) {
			LOGGER.warn("DisruptorEngine is null.");
			sync(bpmInstService, bpmBoService, reqType, taskCmd, ex, status, delete);
			return;
		}

		if (sync) {
			sync(bpmInstService, bpmBoService, reqType, taskCmd, ex, status, delete);
			return;
		}

		ContextBaseModelVo contextVo = ContextUtil.getContextVo();
		// The deferred batch writer collects ids for removeByIdList when deleting; otherwise it
		// saves the whole list in one saveBatch call.
		Function<List<BpmExecErrPo>, Void> execution = (vo) -> {
			if (BeanUtils.isEmpty(vo)) {
				return null;
			}

			try {
				ContextUtil.setContextVo(contextVo);

				if (TenantUtil.isTenantEnabled()) {
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)) {
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
						TenantContext.setTenantDsAlias(dsAlias);
					}
				}
				BpmExecErr bpmExecErr0 = AppUtil.getBean(BpmExecErr.class);
				// An empty list returns earlier, so this branch always has at least one row.
				if (BeanUtils.isNotEmpty(vo)) {
					if (delete) {
						List<String> ids = Lists.newArrayList();
						for (BpmExecErrPo v : vo) {
							ids.add(v.getId());
						}
						bpmExecErr0.removeByIdList(ids);
					} else {
						bpmExecErr0.saveBatch(vo);
					}
				}
			} catch (Exception e) {
				LOGGER.error("流程错误日志记录失败:{}", e.getMessage(), e);
				return null;
			}  finally {
				ContextUtil.cleanAll();
				TenantContext.clear();
				DbContextHolder.clearDataSource();
			}
			return null;
		};

		DisruptorModel<List<BpmExecErrPo>> model = new DisruptorModel<>();
		model.setContext(LogUtil.getMDC());
		model.setExecution(execution);
		model.setExecutionInput(executionInput);
		disruptorEngine.publishEvent(model);
	}

	/**
	 * 异步发送消息。
	 *
	 * @param status
	 * @param executionInput
	 * @param ex
	 */
	@SuppressWarnings("unchecked")
	private static void sendMessage(BpmnAsyncStatus status, List<BpmExecErrPo> executionInput, Exception ex) {
		if (BpmnAsyncStatus.FAILURE.equals(status)) {
			// 发送消息。
			String messageType = AppUtil.getProperty("auto.async.task.exec.message-type", MessageType.INNER.getValue());
			if (StringUtil.isNotBlank(messageType) && BeanUtils.isNotEmpty(executionInput)) {
				// Each row's variables are built separately, so subject, task id and action name
				// match that row.
				for (BpmExecErrPo p : executionInput) {
					List<String> receivers = new ArrayList<>();
					receivers.add(p.getCreateBy());
					Map<String, Object> vars = Maps.newHashMap();
					String baseUrl = AppUtil.getProperty(TemplateVar.BASE_URL.getKey());
					vars.put(TemplateVar.BASE_URL.getKey(), baseUrl);
					String wechatBaseUrl = AppUtil.getProperty(TemplateVar.WECHAT_BASE_URL.getKey());
					vars.put(TemplateVar.WECHAT_BASE_URL.getKey(), wechatBaseUrl);
					String dingTalkBaseUrl = AppUtil.getProperty(TemplateVar.DINGTALK_BASE_URL.getKey());
					vars.put(TemplateVar.DINGTALK_BASE_URL.getKey(), dingTalkBaseUrl);
					vars.put(TemplateVar.TASK_SUBJECT.getKey(), p.getSubject());
					String errMsg = ExceptionUtil.analysisCauseWithState(ex).getSecond();
					vars.put(TemplateVar.CAUSE.getKey(), errMsg);
					vars.put(TemplateVar.TASK_ID.getKey(), p.getTaskId());
					NodeStatus nodeStatus = NodeStatus.fromKey(p.getActionType());
					vars.put(TemplateVar.ACTION_NAME.getKey(), Objects.isNull(nodeStatus) ? p.getActionType() : nodeStatus.getValue());
					vars.put("style", "error");
					String[] aryType = messageType.split(",");
					for (String type : aryType) {
						// Task failures use the approval-failure template for every channel.
						MessageQueueProductorUtil.send("-1", null, type, receivers, null, null, null, ContentType.getByMessageType(type).name(), TemplateType.BPMN_APPROVAL_FAILURE.getKey(), vars);
					}
				}
			}
		}
	}

	/**
	 * Marks an existing row as FAILURE, sends its notice and persists it. Used by exec once a
	 * replay has failed and will not be retried.
	 */
	public static void publishBpmTaskError(String reqType, BpmExecErrPo bpmExecErrPo, Exception ex, boolean sync) {
		StringBuilder builder = new StringBuilder();
		// retMsg holds a short cause line followed by the full stack trace, separated by a
		// newline.
		builder.append("原因：").append(ExceptionUtil.analysisCauseWithState(ex).getSecond());
		builder.append("\n");
		builder.append("详情：").append(Throwables.getStackTraceAsString(ex));
		bpmExecErrPo.setRetMsg(builder.toString());
		// The status is set before the notice and the write, so both see FAILURE.
		bpmExecErrPo.setStatus(BpmnAsyncStatus.FAILURE.getValue());
		// This overload of sendMessage has no status check, so a notice is always attempted here.
		sendMessage(bpmExecErrPo, ex);

		// Without a Disruptor the row is saved directly; a queued write uses the same saveBatch
		// path.
		DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);
		if (disruptorEngine == null) {
			LOGGER.warn("DisruptorEngine is null.");
			sync(reqType, bpmExecErrPo);
			return;
		}

		if (sync) {
			sync(reqType, bpmExecErrPo);
			return;
		}

		ContextBaseModelVo contextVo = ContextUtil.getContextVo();
		// This writer only saves the row; there is no delete path for failures.
		Function<List<BpmExecErrPo>, Void> execution = (vo) -> {
			if (BeanUtils.isEmpty(vo)) {
				return null;
			}

			try {
				ContextUtil.setContextVo(contextVo);

				if (TenantUtil.isTenantEnabled()) {
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)) {
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
						TenantContext.setTenantDsAlias(dsAlias);
					}
				}
				BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
				if (BeanUtils.isNotEmpty(vo)) {
					bpmExecErr.saveBatch(vo);
				}
			} catch (Exception e) {
				LOGGER.error("流程错误日志记录失败:{}", e.getMessage(), e);
				return null;
			} finally {
				ContextUtil.cleanAll();
				TenantContext.clear();
				DbContextHolder.clearDataSource();
			}
			return null;
		};

		// The single row is wrapped in a list to match the batch-based writer.
		List<BpmExecErrPo> executionInput = Lists.newArrayList(bpmExecErrPo);
		DisruptorModel<List<BpmExecErrPo>> model = new DisruptorModel<>();
		model.setContext(LogUtil.getMDC());
		model.setExecution(execution);
		model.setExecutionInput(executionInput);
		disruptorEngine.publishEvent(model);
	}

	/**
	 * Reschedules a row for another attempt with an exponential delay, then persists it through
	 * BpmExecErr.retry either directly or through the queue.
	 */
	public static void publishBpmTaskRetry(BpmExecErrPo bpmExecErrPo, boolean sync) {
		// The row goes back to PENDDING so that it can be replayed again.
		bpmExecErrPo.setStatus(BpmnAsyncStatus.PENDDING.getValue());
		int repeatTimes = bpmExecErrPo.getRepeatTimes();
		// The delay in minutes is 2 shifted left by the attempts already made, so 0 gives 2
		// minutes, 1 gives 4 and 3 gives 16.
		int afterMins = (2 << repeatTimes);
		Date current = new Date();
		// createTime is moved forward by the delay from now; the log line below reports that
		// moment as the retry time.
		bpmExecErrPo.setCreateTime(DateUtil.addMinutes(current, afterMins));
		// The attempt count is raised after the delay is computed, so the next retry waits twice
		// as long.
		bpmExecErrPo.setRepeatTimes(repeatTimes + 1);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("任务{}:{}于{}分钟({})后重试执行。", bpmExecErrPo.getTaskId(), bpmExecErrPo.getSubject(), afterMins, cn.hutool.core.date.DateUtil.format(bpmExecErrPo.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
		}

		// The same fallback rule applies as for the other publishers: no Disruptor bean means the
		// write runs directly.
		DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);
		if (disruptorEngine == null) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("DisruptorEngine is null.");
			}
			syncRetry(bpmExecErrPo);
			return;
		}

		if (sync) {
			syncRetry(bpmExecErrPo);
			return;
		}

		ContextBaseModelVo contextVo = ContextUtil.getContextVo();
		// The queued retry writer reinstalls the captured context and tenant data source, then
		// hands the list to BpmExecErr.retry.
		Function<List<BpmExecErrPo>, Void> execution = (vo) -> {
			if (BeanUtils.isEmpty(vo)) {
				return null;
			}

			try {
				ContextUtil.setContextVo(contextVo);

				if (TenantUtil.isTenantEnabled()) {
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)) {
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
						TenantContext.setTenantDsAlias(dsAlias);
					}
				}
				BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
				if (BeanUtils.isNotEmpty(vo)) {
					// The write runs inside the try, so a failure is only logged and the retry
					// update is lost without telling the caller.
					bpmExecErr.retry(vo);
				}
			} catch (Exception e) {
				LOGGER.error("流程错误日志记录失败:{}", e.getMessage(), e);
				return null;
			} finally {
				ContextUtil.cleanAll();
				TenantContext.clear();
				DbContextHolder.clearDataSource();
			}
			return null;
		};

		// Wraps the single row so that the queued and direct paths both call retry with a list.
		List<BpmExecErrPo> executionInput = Lists.newArrayList(bpmExecErrPo);
		DisruptorModel<List<BpmExecErrPo>> model = new DisruptorModel<>();
		model.setContext(LogUtil.getMDC());
		model.setExecution(execution);
		model.setExecutionInput(executionInput);
		disruptorEngine.publishEvent(model);
	}

	/**
	 * 异步发送消息。
	 *
	 * @param bpmExecErrPo
	 * @param ex
	 */
	@SuppressWarnings("unchecked")
	private static void sendMessage(BpmExecErrPo bpmExecErrPo, Exception ex) {
		// 发送消息。
		String messageType = AppUtil.getProperty("auto.async.task.exec.message-type", MessageType.INNER.getValue());
		// Unlike the status-taking overloads, this one never checks the status; callers decide
		// when a notice is due. It only needs a non-blank channel list and a non-empty row.
		if (StringUtil.isNotBlank(messageType) && BeanUtils.isNotEmpty(bpmExecErrPo)) {
			List<String> receivers = new ArrayList<>();
			// The receiver is the creator stored on the row.
			receivers.add(bpmExecErrPo.getCreateBy());
			Map<String, Object> vars = Maps.newHashMap();
			String baseUrl = AppUtil.getProperty(TemplateVar.BASE_URL.getKey());
			vars.put(TemplateVar.BASE_URL.getKey(), baseUrl);
			String wechatBaseUrl = AppUtil.getProperty(TemplateVar.WECHAT_BASE_URL.getKey());
			vars.put(TemplateVar.WECHAT_BASE_URL.getKey(), wechatBaseUrl);
			String dingTalkBaseUrl = AppUtil.getProperty(TemplateVar.DINGTALK_BASE_URL.getKey());
			vars.put(TemplateVar.DINGTALK_BASE_URL.getKey(), dingTalkBaseUrl);
			vars.put(TemplateVar.TASK_SUBJECT.getKey(), bpmExecErrPo.getSubject());
			String errMsg = ExceptionUtil.analysisCauseWithState(ex).getSecond();
			vars.put(TemplateVar.CAUSE.getKey(), errMsg);
			vars.put(TemplateVar.TASK_ID.getKey(), bpmExecErrPo.getTaskId());
			NodeStatus nodeStatus = NodeStatus.fromKey(bpmExecErrPo.getActionType());
			vars.put(TemplateVar.ACTION_NAME.getKey(), Objects.isNull(nodeStatus) ? bpmExecErrPo.getActionType() : nodeStatus.getValue());
			vars.put("style", "error");
			String[] aryType = messageType.split(",");
			for (String type : aryType) {
				// One approval-failure message is sent per configured channel.
				MessageQueueProductorUtil.send("-1", null, type, receivers, null, null, null, ContentType.getByMessageType(type).name(), TemplateType.BPMN_APPROVAL_FAILURE.getKey(), vars);
			}
		}
	}

	/**
	 * Records a single task action by task id. This method checks for FAILURE itself before
	 * sending a notice, because the single-row sendMessage does not check the status.
	 */
	public static void publishBpmTaskErrorByTaskId(String reqType, String actionType, String taskId, Exception ex, BpmnAsyncStatus status, boolean ignorePermission, String optIp, boolean delete, boolean sync) {
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		BpmExecErrPo executionInput = bpmExecErr.buildBpmExecErrPoByTaskId(reqType, actionType, taskId, ex, status, ignorePermission, optIp);
		// Only failures trigger a notice; PENDDING, RUNNING and SUCCESSFUL states are just
		// persisted.
		if (BpmnAsyncStatus.FAILURE.equals(status)) {
			sendMessage(executionInput, ex);
		}

		// The sync branch rebuilds the row from the same arguments rather than reusing
		// executionInput.
		DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);
		if (disruptorEngine == null) {
			LOGGER.warn("DisruptorEngine is null.");
			sync(reqType, actionType, taskId, ex, status, ignorePermission, optIp, delete);
			return;
		}

		if (sync) {
			sync(reqType, actionType, taskId, ex, status, ignorePermission, optIp, delete);
			return;
		}

		ContextBaseModelVo contextVo = ContextUtil.getContextVo();
		Function<BpmExecErrPo, Void> execution = (vo) -> {
			if (BeanUtils.isEmpty(vo)) {
				return null;
			}

			try {
				ContextUtil.setContextVo(contextVo);

				if (TenantUtil.isTenantEnabled()) {
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)) {
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
						TenantContext.setTenantDsAlias(dsAlias);
					}
				}
				BpmExecErr bpmExecErr0 = AppUtil.getBean(BpmExecErr.class);
				if (BeanUtils.isNotEmpty(vo)) {
					if (delete) {
						bpmExecErr0.delete(vo.getId());
					} else {
						bpmExecErr0.save(vo);
					}
				}
			} catch (Exception e) {
				LOGGER.error("流程错误日志记录失败:{}", e.getMessage(), e);
				return null;
			} finally {
				ContextUtil.cleanAll();

				TenantContext.clear();
				DbContextHolder.clearDataSource();
			}
			return null;
		};

		DisruptorModel<BpmExecErrPo> model = new DisruptorModel<>();
		model.setContext(LogUtil.getMDC());
		model.setExecution(execution);
		model.setExecutionInput(executionInput);
		disruptorEngine.publishEvent(model);
	}

	/**
	 * @param reqType
	 * @param actionType
	 * @param taskIds
	 * @param ex
	 * @param status
	 * @param opinion
	 * @param ignorePermission
	 * @param optIp
	 * @param delete
	 * @param sync             : true: 同步执行。false: 异步执行。
	 */
	public static void publishBpmTaskErrorByTaskIds(String reqType, String actionType, String taskIds, Exception ex, BpmnAsyncStatus status, String opinion, boolean ignorePermission, String optIp, boolean delete, boolean sync) {
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		// One row is built per id in the comma-separated taskIds string; the builder also receives
		// the opinion, the permission flag and the operator IP.
		List<BpmExecErrPo> executionInputs = bpmExecErr.buildBpmExecErrPoByTaskIds(reqType, actionType, taskIds, ex, status, opinion, ignorePermission, optIp);
		// The list overload sends a notice per row, but only for FAILURE.
		sendMessage(status, executionInputs, ex);

		DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);
		if (disruptorEngine == null) {
			LOGGER.warn("DisruptorEngine is null.");
			sync(reqType, actionType, taskIds, ex, status, opinion, ignorePermission, optIp, delete);
			return;
		}

		if (sync) {
			sync(reqType, actionType, taskIds, ex, status, opinion, ignorePermission, optIp, delete);
			return;
		}

		ContextBaseModelVo contextVo = ContextUtil.getContextVo();
		Function<List<BpmExecErrPo>, Void> execution = (vo) -> {
			// An empty list of built rows makes the queued write do nothing.
			if (BeanUtils.isEmpty(vo)) {
				return null;
			}

			try {
				ContextUtil.setContextVo(contextVo);

				if (TenantUtil.isTenantEnabled()) {
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)) {
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
						TenantContext.setTenantDsAlias(dsAlias);
					}
				}
				BpmExecErr bpmExecErr0 = AppUtil.getBean(BpmExecErr.class);
				if (BeanUtils.isNotEmpty(vo)) {
					if (delete) {
						List<String> ids = Lists.newArrayList();
						for (BpmExecErrPo v : vo) {
							ids.add(v.getId());
						}
						bpmExecErr0.removeByIdList(ids);
					} else {
						bpmExecErr0.saveBatch(vo);
					}
				}
			} catch (Exception e) {
				LOGGER.error("流程错误日志记录失败:{}", e.getMessage(), e);
				return null;
			} finally {
				ContextUtil.cleanAll();

				TenantContext.clear();
				DbContextHolder.clearDataSource();
			}
			return null;
		};

		DisruptorModel<List<BpmExecErrPo>> model = new DisruptorModel<>();
		model.setContext(LogUtil.getMDC());
		model.setExecution(execution);
		model.setExecutionInput(executionInputs);
		disruptorEngine.publishEvent(model);
	}

	/**
	 * Replays stored rows. When datas holds exactly one row, that row is re-validated and its task
	 * is finished directly, with retry or failure handling if an exception occurs. When it holds
	 * several rows, each row becomes a worker that depends on the previous one, and the whole
	 * chain runs under a 30-minute timeout. In the multi-row case, exceptions are only logged
	 * here.
	 */
	public static void exec(BpmProcInstService bpmInstService, BpmBoService bpmBoService, ITenantTokenService tokenService,
			BpmExecErrRepository bpmExecErrRepository, BpmExecParamsRepository bpmExecParamsRepository, BpmProcInstService bpmProcInstService,
			BpmTaskActionService bpmTaskActionService, BpmInstRepository bpmInstRepository, BpmTaskRepository bpmTaskRepository, List<BpmExecErrPo> datas, boolean delete, int maxRepeatTimes) {

		// A null or empty list returns before any tenant or context state is set, so finally is
		// not reached either.
		if (BeanUtils.isEmpty(datas)) {
			return;
		}

		IHandlerValidator<UniqueHandlerValidation> validator = null;
		IbpsTaskFinishCmd cmd = null;
		BpmExecErrPo bpmExecErrPo = null;
		boolean single = false;

		// single decides both the execution path and whether the catch block may retry or record a
		// failure.
		if (datas.size() == 1) {
			single = true;
		}

		try {
			bpmExecErrPo = datas.get(0);
			// In multi-tenant mode the first row's tenant drives this thread: an access token is
			// set, the tenant object is forced and its data source is selected.
			if (TenantUtil.isTenantEnabled()) {
				// The access token comes from the token service and is set before any tenant
				// lookups.
				ContextUtil.setCurrentAccessToken(tokenService.getAccessToken());

				String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(bpmExecErrPo.getTenantId(), TenantUtil.getProviderId());
				TenantContext.forceTenantObject(TenantQueryUtil.get(bpmExecErrPo.getTenantId()));
				if (StringUtil.isNotBlank(dsAlias)) {
					DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
				}
			}
			// Only the single-row path restores a user context. It is taken from the "account"
			// entry of the row's attrData JSON, and the row's IP becomes the current user IP.
			if (single) {
				String attrData = bpmExecErrPo.getAttrData();
				Map<String, Object> attrMap = JacksonUtil.toMap(attrData);
		        String account = MapUtil.getString(attrMap, "account");
		        // The context is looked up for that account within the row's tenant, so
		        // createTaskCmd later finds a current user.
		        ContextBaseModelVo contextVo = tokenService.getContext(account, bpmExecErrPo.getTenantId());
				contextVo.setCurrentUserIp(bpmExecErrPo.getIp());
				ContextUtil.setContextVo(contextVo);

				// The row is re-read from the database. A missing row, or a status that differs
				// from the one in hand, means it was removed or changed since it was loaded, and
				// the replay stops without error.
				BpmExecErrPo dbBpmExecErrPo = bpmExecErrRepository.get(bpmExecErrPo.getId());
				if (BeanUtils.isEmpty(dbBpmExecErrPo)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("dbBpmExecErrPo is null of mainId {}", bpmExecErrPo.getId());
					}
					return;
				}
				if (!dbBpmExecErrPo.getStatus().equals(bpmExecErrPo.getStatus())) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("BpmExecErr status is not same of id {}, This status is {} but db status is {}.", bpmExecErrPo.getId(), bpmExecErrPo.getStatus(), dbBpmExecErrPo.getStatus());
					}
					return;
				}
				// The stored request parameters are a separate record keyed by the row id; without
				// it there is nothing to replay.
				BpmExecParamsPo bpmExecParamsPo = bpmExecParamsRepository.getByMainId(bpmExecErrPo.getId());
				if (BeanUtils.isEmpty(bpmExecParamsPo)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("bpmExecParams is null of mainId {}", bpmExecErrPo.getId());
					}
					return;
				}
				String params = bpmExecParamsPo.getParams();
				Map<String, Object> paramMap = JacksonUtil.toMap(params);

				// Only rows of type "task" are replayed; any other type passes through without
				// action.
				if ("task".equalsIgnoreCase(bpmExecErrPo.getErrType())) {
					cmd = createTaskCmd(bpmExecErrPo, bpmExecParamsPo.getBusiData(), paramMap);
					// Batch validation is prepared and checked for the row's process instance
					// before the task is touched. The same validator is released in finally.
					validator = BpmUtil.validationForBatch(bpmInstRepository);
					BpmUtil.validation(validator, bpmExecErrPo.getProInstId());
					// The RUNNING state is queued before finishTask; SUCCESSFUL is written
					// synchronously only after finishTask returns, so an exception leaves the row
					// for the catch block.
					publishTaskRunning(bpmInstService, bpmBoService, contextVo, cmd);
					bpmTaskActionService.finishTask(cmd);
					publishTaskSuccessful(bpmInstService, bpmBoService, contextVo, cmd, delete);
				}
			} else {
				// Builds a linear dependency chain: each wrapper depends on the one created before
				// it, the first depends on nothing, and only the first is passed to the engine.
				List<WorkerWrapper> workerWrappers = Lists.newArrayList();
				WorkerWrapper firstWorkerWrapper = null;
				WorkerWrapper beforeWorkerWrapper = null;
				for (BpmExecErrPo record : datas) {
					// Each worker gets a list with exactly one row, so each step handles its own
					// record.
					DefaultEntity<List<BpmExecErrPo>, Void> execEntity = new DefaultEntity<List<BpmExecErrPo>, Void>(Lists.newArrayList(record));
					DefaultWorker<List<BpmExecErrPo>, Void> execWorker = new DefaultWorker<List<BpmExecErrPo>, Void>(bpmInstService, bpmBoService, tokenService, bpmExecErrRepository, bpmExecParamsRepository, bpmProcInstService, bpmTaskActionService, bpmInstRepository, bpmTaskRepository, delete, maxRepeatTimes);
					DefaultCallback<List<BpmExecErrPo>, Void> execCallback = new DefaultCallback<List<BpmExecErrPo>, Void>();
					WorkerWrapper<DefaultEntity<List<BpmExecErrPo>, Void>, Void> execWorkerWrapper = new WorkerWrapper.Builder<DefaultEntity<List<BpmExecErrPo>, Void>, Void>()
							.worker(execWorker)
							.callback(execCallback)
							.param(execEntity)
							.depend(beforeWorkerWrapper)
							.build();
					workerWrappers.add(execWorkerWrapper);
					// The current wrapper becomes the dependency of the next iteration's wrapper,
					// which is what keeps the records in order.
					beforeWorkerWrapper = execWorkerWrapper;
					// Only the first wrapper built is recorded, as the entry point of the chain.
					if (Objects.isNull(firstWorkerWrapper)) {
						firstWorkerWrapper = execWorkerWrapper;
					}
				}
				// 按顺序串行执行各条记录
				AsyncEngine.execute(1800000L, null, firstWorkerWrapper);
			}
		} catch (Exception e) {
			// Every exception is logged, but only the single-row path goes on to retry or fail the
			// row.
			LOGGER.error("{} -> {}", e.getClass().getName(), e.getMessage(), e);
			if (single) {
				int preRepeatTimes = bpmExecErrPo.getRepeatTimes();
				// A retry needs both budget and a retriable cause. For example, with
				// maxRepeatTimes 3 a row at 2 attempts retries (3 <= 3) while a row at 3 is marked
				// failed; the cause must be a HandlingTaskException subtype or a MySQL deadlock.
				if ((preRepeatTimes + 1) <= maxRepeatTimes && (BeanUtils.isInherit(e.getClass(), HandlingTaskException.class) || isDeadlock(e))) {
					if ("task".equalsIgnoreCase(bpmExecErrPo.getErrType())) {
						// The retry is queued asynchronously and returns at once, so no failure
						// record is written for this attempt.
						publishBpmTaskRetry(bpmExecErrPo, false);
					}
					return;
				}
				// Non-retriable errors, or errors after the budget is spent, store the row as
				// FAILURE with its stack trace and notify the creator.
				if ("task".equalsIgnoreCase(bpmExecErrPo.getErrType())) {
					publishBpmTaskError("task", bpmExecErrPo, e, false);
				}
			}
			// The exception is swallowed, so callers of exec never see replay failures.
			return;
		} finally {
			// The validator is released even when it was never created because the failure came
			// earlier.
			HandlerValidationUtil.processAfterInvoke(validator);

			TenantContext.clear();
			ContextUtil.cleanAll();
			DbContextHolder.clearDataSource();
			// After clearing, the data source is set again to whatever alias TenantContext now
			// reports, and then the forced tenant object is dropped.
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			TenantContext.clearForceTenantObject();
		}
	}

	/**
	 * mysql 死锁。
	 *
	 * @param e
	 * @return
	 */
	private static boolean isDeadlock(Throwable e) {
		// Walks to the innermost cause. If that is an InvocationTargetException, its target is
		// unwrapped and searched the same way, then the MySQL deadlock message is matched as text.
		Throwable target = e;
		// getCause chains are followed until a throwable with no cause remains.
		while (Objects.nonNull(target.getCause())) {
			target = target.getCause();
		}
		// Reflection wraps the real error as a target rather than a cause, so the walk has to
		// restart from that target.
		if (BeanUtils.isInherit(target.getClass(), InvocationTargetException.class)) {
			target = ((InvocationTargetException) target).getTargetException();
			return isDeadlock(target);
		} else {
			if (Objects.nonNull(target)) {
				String message = target.getMessage();
				if (StringUtil.isNotBlank(message)) {
					// Only this exact MySQL deadlock wording counts; other lock-timeout messages
					// return false.
					if (message.contains("Deadlock found when trying to get lock; try restarting transaction")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 没有异步调用disruptor，而直接调用 BpmExecErr 的方法
	 *
	 * @param bpmExecErrPo
	 */
	private static void syncRetry(BpmExecErrPo bpmExecErrPo) {
		// Direct counterpart of the queued retry writer: the row is wrapped in a list and passed
		// to BpmExecErr.retry on the caller's thread.
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		List<BpmExecErrPo> executionInput = Lists.newArrayList(bpmExecErrPo);
		if (BeanUtils.isNotEmpty(executionInput)) {
			bpmExecErr.retry(executionInput);
		}
	}

	/**
	 * 没有异步调用disruptor，而直接调用 BpmExecErr 的方法
	 *
	 * @param reqType
	 * @param procInstCmd
	 * @param ex
	 * @param status
	 * @param actionType
	 * @param delete
	 */
	private static void sync(String reqType, ProcInstCmd procInstCmd, Exception ex, BpmnAsyncStatus status, String actionType, boolean delete) {
		// Direct counterpart for instance records. The row is rebuilt from the arguments, then
		// deleted by id or saved, with no context switching.
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		// A null or empty built row is neither deleted nor saved.
		BpmExecErrPo executionInput = bpmExecErr.buildBpmInstExecErrPo(reqType, procInstCmd, ex, status, actionType);
		if (BeanUtils.isNotEmpty(executionInput)) {
			if (delete) {
				bpmExecErr.delete(executionInput.getId());
			} else {
				bpmExecErr.save(executionInput);
			}
		}
	}

	/**
	 * 没有异步调用disruptor，而直接调用 BpmExecErr 的方法
	 *
	 * @param bpmInstService
	 * @param bpmBoService
	 * @param reqType
	 * @param taskCmd
	 * @param ex
	 * @param status
	 * @param delete
	 */
	private static void sync(BpmProcInstService bpmInstService, BpmBoService bpmBoService, String reqType, TaskFinishCmd taskCmd, Exception ex, BpmnAsyncStatus status, boolean delete) {
		// Direct counterpart for task-command records: the rows are removed by their ids when
		// delete is set, otherwise saved as a batch.
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		List<BpmExecErrPo> executionInput = bpmExecErr.buildBpmTaskExecErrPo(bpmInstService, bpmBoService, reqType, taskCmd, ex, status);
		if (BeanUtils.isNotEmpty(executionInput)) {
			if (delete) {
				List<String> ids = Lists.newArrayList();
				for (BpmExecErrPo v : executionInput) {
					ids.add(v.getId());
				}
				bpmExecErr.removeByIdList(ids);
			} else {
				bpmExecErr.saveBatch(executionInput);
			}
		}
	}

	/**
	 * 没有异步调用disruptor，而直接调用 BpmExecErr 的方法
	 *
	 * @param reqType
	 * @param bpmExecErrPo
	 */
	private static void sync(String reqType, BpmExecErrPo bpmExecErrPo) {
		// Direct save of a single failed row; there is no delete option on this path.
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		List<BpmExecErrPo> executionInput = Lists.newArrayList(bpmExecErrPo);
		if (BeanUtils.isNotEmpty(executionInput)) {
			bpmExecErr.saveBatch(executionInput);
		}
	}

	/**
	 * 没有异步调用disruptor，而直接调用 BpmExecErr 的方法
	 *
	 * @param reqType
	 * @param actionType
	 * @param taskId
	 * @param ex
	 * @param status
	 * @param ignorePermission
	 * @param optIp
	 * @param delete
	 */
	private static void sync(String reqType, String actionType, String taskId, Exception ex, BpmnAsyncStatus status, boolean ignorePermission, String optIp, boolean delete) {
		// Direct counterpart for one task id: the rebuilt row is deleted by its id or saved.
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		BpmExecErrPo executionInput = bpmExecErr.buildBpmExecErrPoByTaskId(reqType, actionType, taskId, ex, status, ignorePermission, optIp);
		if (BeanUtils.isNotEmpty(executionInput)) {
			if (delete) {
				bpmExecErr.delete(executionInput.getId());
			} else {
				bpmExecErr.save(executionInput);
			}
		}
	}

	/**
	 * 没有异步调用disruptor，而直接调用 BpmExecErr 的方法
	 *
	 * @param reqType
	 * @param actionType
	 * @param taskIds
	 * @param ex
	 * @param status
	 * @param opinion
	 * @param ignorePermission
	 * @param optIp
	 * @param delete
	 */
	private static void sync(String reqType, String actionType, String taskIds, Exception ex, BpmnAsyncStatus status, String opinion, boolean ignorePermission, String optIp, boolean delete) {
		// Direct counterpart for comma-separated task ids: rows are removed by id list or saved in
		// one batch.
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		List<BpmExecErrPo> executionInputs = bpmExecErr.buildBpmExecErrPoByTaskIds(reqType, actionType, taskIds, ex, status, opinion, ignorePermission, optIp);
		if (BeanUtils.isNotEmpty(executionInputs)) {
			if (delete) {
				List<String> ids = Lists.newArrayList();
				for (BpmExecErrPo v : executionInputs) {
					ids.add(v.getId());
				}
				bpmExecErr.removeByIdList(ids);
			} else {
				bpmExecErr.saveBatch(executionInputs);
			}
		}
	}

	/**
	 * <pre>
	 * 构建IbpsTaskFinishCmd命令。
	 * </pre>
	 *
	 * @param record
	 * @param busiData
	 * @param parametersMap
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static IbpsTaskFinishCmd createTaskCmd(BpmExecErrPo record, String busiData, Map<String, Object> parametersMap) {
		// Turns a stored row plus its saved parameter map into a finish command, taking the
		// operator from the current context rather than from the row.
		String taskId = record.getTaskId();
		String taskIds = null;
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// exec sets the context before calling this; without a user the replay fails with a
		// lost-login error, which exec then treats as a non-retriable failure unless it is a
		// HandlingTaskException.
		User curUser = ContextUtil.getCurrentUser();
		// 当前用户为空，则抛出异常
		if (null == curUser) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText(), new Object[] {});
		}
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setCurAccount(curUser.getAccount());
		cmd.setSuperUser(curUser.isSuper());
		// Values are read from the stored request parameters by key; absent keys give null, except
		// version.
		String ip = MapUtil.getString(parametersMap, "ip");
		cmd.setOptIp(ip);
		cmd.setSignature(MapUtil.getString(parametersMap, "signature"));
		cmd.setTenantId(TenantContext.getCurrentTenantId());
		// version defaults to 0 when the stored parameters lack it.
		cmd.setVersion(MapUtil.getInteger(parametersMap, "version", 0));
		cmd.setJumpType(MapUtil.getString(parametersMap, "jumpType"));
		cmd.setNodeUsers(MapUtil.getString(parametersMap, "nodeUsers"));
		cmd.setTriggerMultiInstance(MapUtil.getString(parametersMap, "triggerMultiInstance"));
		cmd.setTriggerUsers(MapUtil.getString(parametersMap, "triggerUsers"));
		cmd.setBackHandMode(record.getBackHandMode());
		cmd.setDirectHandlerSign(MapUtil.getString(parametersMap, "directHandlerSign"));
		// variables and transitVars are cast unchecked from the parsed JSON map, so they must have
		// been stored as JSON objects.
		if (parametersMap.get("variables") != null) {
			Map<String, Object> variables = (Map) parametersMap.get("variables");
			cmd.setVariables(variables);
		}
		if (parametersMap.get("transitVars") != null) {
			Map<String, Object> transitVars = (Map<String, Object>) parametersMap.get("transitVars");
			cmd.putTransitVars(transitVars);
		}
		//参与者
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(cmd.getNodeUsers());
		// Parsed node users are added under both the sec_ and the plain transit keys, so code
		// reading either key sees the same map.
		if(BeanUtils.isNotEmpty(specUserMap) && specUserMap.size()>0) {
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap);
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		
		// Trigger users follow the same two-key rule as node users.
		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(cmd.getTriggerUsers());
		if(BeanUtils.isNotEmpty(specTriggerUserMap) && specTriggerUserMap.size()>0) {
			cmd.addTransitVars("sec_bpm_trigger_users_", specTriggerUserMap);
			cmd.addTransitVars("bpm_trigger_users_", specTriggerUserMap);
		}
		// The command carries a single task id when the row has one.
		if (StringUtil.isNotBlank(taskId)) {
			cmd.setTaskId(taskId);
		} else if (StringUtil.isNotBlank(taskIds)) {
			cmd.setTaskIds(taskIds);
			cmd.setSkipFormValidation(true);
		}
		// The action name comes from the row's action type, while the alias comes from the stored
		// parameters.
		cmd.setActionName(record.getActionType());
		cmd.setActionAlias(MapUtil.getString(parametersMap, "actionAlias"));
		String destination = record.getDestination();
		if (StringUtil.isNotBlank(destination)) {
			cmd.setDestination(destination);
		}
		// The opinion identity is copied only together with a non-blank approval opinion.
		String approvalOpinion = MapUtil.getString(parametersMap, "approvalOpinion");
		if (StringUtil.isNotBlank(approvalOpinion)) {
			cmd.setApprovalOpinion(approvalOpinion);
			cmd.setOpinionIdentity(MapUtil.getString(parametersMap, "opinionIdentity"));
		}
		String formOptions = MapUtil.getString(parametersMap, "formOptions");
		if (StringUtils.isNotBlank(formOptions)) {
			cmd.setFormOptions(formOptions);
		}
		// This data mode is provisional; addBoVar below overwrites it when the process defines a
		// business object.
		cmd.setDataMode(MapUtil.getString(parametersMap, "dataSaveMode"));
		cmd.setBusinessKey(record.getBusiDataId());
		cmd.setBusData(busiData);
		// The business-object instance is resolved after all other fields are set; if that fails,
		// its exception stops command creation.
		addBoVar(cmd, record.getProcDefId(), record.getProInstId(), record.getBusiDataId(), busiData);
		// The command is published to the BPMN context before it is returned, so later code on
		// this thread can read it.
		BpmnContextUtil.setActionCmd(cmd);
		return cmd;
	}

	/**
	 * Loads the business-object data for the command and stores it under the "bo_inst_" transit
	 * variable, keyed by the BO definition code. Processes without a BO definition return early,
	 * leaving the command's data mode as createTaskCmd set it.
	 */
	@SuppressWarnings("unchecked")
	private static void addBoVar(IbpsTaskFinishCmd cmd, String defId, String instId, String dataId, String busData) {
		// The map is added to the command even if the loaded data object is empty, in which case
		// it stays empty.
		Map<String, DataObjectModel> map = new HashMap<>();

		IBpmDefineReader bpmDefineReader = AppUtil.getBean(IBpmDefineReader.class);
		IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		// The extended definition is cast to the concrete BpmProcExtendDefine to reach its BO and
		// global-form settings.
		BpmProcExtendDefine bpmProcessDefExt = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
		ProcBoDefine boDef = bpmProcessDefExt.getBoDefine();

		// A missing BO definition skips everything below, including the data-mode override.
		if (Objects.isNull(boDef)) {
			return;
		}

		String key = boDef.getKey();

		// The data mode derived from the form type replaces any mode taken from the stored
		// parameters.
		String dataSaveMode = getDataSaveMode(instId, bpmProcessDefExt, boDef);
		cmd.setDataMode(dataSaveMode);
		IBoInstanceService boInstanceService = AppUtil.getBean(IBoInstanceService.class);
		DataObjectModel dataObject = null;
		APIResult<DataObjectModel> dataObjectResult = null;
		// Without stored business data the object is fetched by data id and mode; with data
		// present, a new object is built from the JSON for the BO key and version.
		if (JacksonUtil.isEmpty(busData)) {
			dataObjectResult = boInstanceService.getDataObject(dataSaveMode, dataId, key, boDef.getVersion());
		} else {
			dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key, boDef.getVersion(), busData));
		}
		// A failed service result becomes an exception carrying the service's own state and cause.
		if (dataObjectResult.isSuccess()) {
			dataObject = dataObjectResult.getData();
			if (BeanUtils.isNotEmpty(dataObject)) {
				map.put(dataObject.getBoDef().getCode(), dataObject);
			}
			cmd.addTransitVars("bo_inst_", map);
		} else {
			throw new NotRequiredI18nException(dataObjectResult.getState(), dataObjectResult.getCause());
		}
	}

	/**
	 * Chooses how business data is stored, based on the global form type. The form comes from this
	 * definition, or else from the instance's parent. Having no form at all is an error.
	 */
	private static String getDataSaveMode(String instId, BpmProcExtendDefine bpmProcessDefExt, ProcBoDefine boDef) {
		// "table" is the default and is kept for any form category other than the three handled
		// below.
		String dataSaveMode = "table";
		IExtForm globalForm = bpmProcessDefExt.getGlobalForm();
		// A missing global form falls back to the one found through the process instance id.
		if (null == globalForm) {
			globalForm = BpmUtil.getParentGlobalForm(instId);
		}
		if (null == globalForm) {
			throw new BaseException(StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getCode(), StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getText(), new Object[] {});
		}
		FormCategory formCategory = globalForm.getType();
		// INNER forms use the BO's own save type, URL_LOAD gives "pair" and FRAME gives "pk".
		if (FormCategory.INNER.equals(formCategory)) {
			dataSaveMode = boDef.getSaveType();
		} else if (FormCategory.URL_LOAD.equals(formCategory)) {
			dataSaveMode = "pair";
		} else if (FormCategory.FRAME.equals(formCategory)) {
			dataSaveMode = "pk";
		}
		return dataSaveMode;
	}

}

package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.Striped;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.cmd.TaskFinishCmd;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.persistence.dao.BpmExecErrDao;
import com.lc.ibps.bpmn.persistence.dao.BpmExecParamsDao;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecParamsPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 异步任务执行记录领域服务：由命令或任务id构建记录，保存、重试与删除记录。
 *
 * <p>A task has one record whose id is the task id, so its waiting, running and failure states
 * update the same row. A state may be saved asynchronously (through the Disruptor) shortly before
 * a later state is written synchronously, so saving keeps the later state: a record removed after
 * a state was built is not brought back by that state, and a RUNNING state does not overwrite a
 * SUCCESSFUL record. Saving and removing the same record do not interleave within this process.
 */
@Service
public class BpmExecErr {
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmExecErr.class);

	/** Ids of recently removed records with the time of their removal (System.nanoTime()). */
	private static final Cache<String, Long> REMOVED = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

	/** Locks per record id, so that a save and a removal of the same record do not interleave. */
	private static final Striped<Lock> LOCKS = Striped.lock(64);

	/** Transit variables that the replay rebuilds from nodeUsers, triggerUsers and the business data. */
	private static final Set<String> REBUILT_TRANSIT_VARS = Set.of("bo_inst_", "bpm_node_users_", "sec_bpm_node_users_", "bpm_trigger_users_", "sec_bpm_trigger_users_");

	private BpmExecErrDao bpmExecErrDao;
	private BpmExecParamsDao bpmExecParamsDao;
	private BpmTaskRepository bpmTaskRepository;
	private BpmInstRepository bpmInstRepository;

	@Autowired
	public void setBpmExecErrDao(BpmExecErrDao bpmExecErrDao) {
		this.bpmExecErrDao = bpmExecErrDao;
	}

	@Autowired
	public void setBpmExecParamsDao(BpmExecParamsDao bpmExecParamsDao) {
		this.bpmExecParamsDao = bpmExecParamsDao;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	/**
	 * One record per task of the command (its taskId, or each of its comma-separated taskIds),
	 * created by the command's user, with the command's parameters and business data.
	 */
	public List<BpmExecErrPo> buildBpmTaskExecErrPo(BpmProcInstService bpmInstService, BpmBoService bpmBoService, String reqType, TaskFinishCmd taskCmd, Exception ex, BpmnAsyncStatus status) {
		IbpsTaskFinishCmd ibpsCmd = taskCmd instanceof IbpsTaskFinishCmd ? (IbpsTaskFinishCmd) taskCmd : null;
		String ip = ibpsCmd == null ? getCurrentIp() : ibpsCmd.getOptIp();
		String createBy = StringUtil.isNotBlank(taskCmd.getCurUser()) ? taskCmd.getCurUser() : ContextUtil.getCurrentUserId();
		String account = getAccount(createBy, ibpsCmd == null ? null : ibpsCmd.getCurAccount());
		String params = JacksonUtil.toJsonString(getTaskParams(taskCmd, ibpsCmd, ip));
		String taskIds = StringUtil.isNotBlank(taskCmd.getTaskId()) ? taskCmd.getTaskId() : taskCmd.getTaskIds();

		List<BpmExecErrPo> pos = new ArrayList<>();
		for (String taskId : splitIds(taskIds)) {
			BpmExecErrPo po = buildByTaskId(reqType, taskCmd.getActionName(), taskId, ex, status, ip, createBy, account);
			if (StringUtil.isNotBlank(taskCmd.getBusinessKey())) {
				po.setBusiDataId(taskCmd.getBusinessKey());
			}
			if (ibpsCmd != null) {
				po.setBackHandMode(ibpsCmd.getBackHandMode());
				po.setDestination(ibpsCmd.getDestination());
				if (StringUtil.isNotBlank(ibpsCmd.getTenantId())) {
					po.setTenantId(ibpsCmd.getTenantId());
				}
			}
			po.setBpmExecParamsPo(buildParams(po.getId(), params, taskCmd.getBusData()));
			pos.add(po);
		}
		return pos;
	}

	/**
	 * The record of one task for an action by the current user (e.g. ending its process); null
	 * for a blank task id.
	 */
	public BpmExecErrPo buildBpmExecErrPoByTaskId(String reqType, String actionType, String taskId, Exception ex, BpmnAsyncStatus status, boolean ignorePermission, String optIp) {
		List<BpmExecErrPo> pos = buildBpmExecErrPoByTaskIds(reqType, actionType, taskId, ex, status, null, ignorePermission, optIp);
		return pos.isEmpty() ? null : pos.get(0);
	}

	/**
	 * One record per comma-separated task id for an action by the current user; the opinion,
	 * IP and ignorePermission flag are kept in the parameters.
	 */
	public List<BpmExecErrPo> buildBpmExecErrPoByTaskIds(String reqType, String actionType, String taskIds, Exception ex, BpmnAsyncStatus status, String opinion, boolean ignorePermission, String optIp) {
		String createBy = ContextUtil.getCurrentUserId();
		String account = getAccount(createBy, null);
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("ip", optIp);
		paramMap.put("approvalOpinion", opinion);
		paramMap.put("ignorePermission", ignorePermission);
		String params = JacksonUtil.toJsonString(paramMap);

		List<BpmExecErrPo> pos = new ArrayList<>();
		for (String taskId : splitIds(taskIds)) {
			BpmExecErrPo po = buildByTaskId(reqType, actionType, taskId, ex, status, optIp, createBy, account);
			po.setBpmExecParamsPo(buildParams(po.getId(), params, null));
			pos.add(po);
		}
		return pos;
	}

	/**
	 * The record of a process start request, keyed by the command's instance id (assigned to
	 * the command when it has none, so later states of the request update the same record).
	 */
	public BpmExecErrPo buildBpmInstExecErrPo(String reqType, ProcInstCmd procInstCmd, Exception ex, BpmnAsyncStatus status, String actionType) {
		if (StringUtil.isBlank(procInstCmd.getInstId())) {
			procInstCmd.setInstId(UniqueIdUtil.getId());
		}
		String createBy = StringUtil.isNotBlank(procInstCmd.getCurUser()) ? procInstCmd.getCurUser() : ContextUtil.getCurrentUserId();
		BpmExecErrPo po = newPo(procInstCmd.getInstId(), reqType, actionType, ex, status, procInstCmd.getOptIp(), createBy, getAccount(createBy, procInstCmd.getCurAccount()));
		po.setProInstId(procInstCmd.getInstId());
		po.setProcDefId(procInstCmd.getProcDefId());
		po.setBusiDataId(procInstCmd.getBusinessKey());
		po.setSubject(procInstCmd.getSubject());
		if (StringUtil.isNotBlank(procInstCmd.getTenantId())) {
			po.setTenantId(procInstCmd.getTenantId());
		}
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("ip", procInstCmd.getOptIp());
		paramMap.put("variables", procInstCmd.getVariables());
		po.setBpmExecParamsPo(buildParams(po.getId(), JacksonUtil.toJsonString(paramMap), procInstCmd.getBusData()));
		return po;
	}

	/**
	 * Inserts the record or updates the stored one (keeping its creation time and repeat count),
	 * with its parameters. Skipped when the record was removed after this state was built; a
	 * RUNNING state leaves a SUCCESSFUL record as it is.
	 */
	public void save(BpmExecErrPo po) {
		Lock lock = LOCKS.get(po.getId());
		lock.lock();
		try {
			Long removedAt = REMOVED.getIfPresent(po.getId());
			if (removedAt != null && po.getBuiltAt() - removedAt < 0) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("BpmExecErr {} was removed after its state {} was built, not saved.", po.getId(), po.getStatus());
				}
				return;
			}
			String finalStatus = BpmnAsyncStatus.SUCCESSFUL.getValue();
			String lateStatus = BpmnAsyncStatus.RUNNING.getValue();
			// An insert of the same id by another process makes the insert find a row; then the update runs again.
			if (bpmExecErrDao.update(po, finalStatus, lateStatus) == 0 && bpmExecErrDao.insertIgnore(po) == 0) {
				bpmExecErrDao.update(po, finalStatus, lateStatus);
			}
			if (po.getBpmExecParamsPo() != null) {
				bpmExecParamsDao.upsert(po.getBpmExecParamsPo());
			}
		} finally {
			lock.unlock();
		}
	}

	public void saveBatch(List<BpmExecErrPo> pos) {
		for (BpmExecErrPo po : pos) {
			save(po);
		}
	}

	/**
	 * Removes the record and its parameters.
	 */
	public void delete(String id) {
		Lock lock = LOCKS.get(id);
		lock.lock();
		try {
			REMOVED.put(id, System.nanoTime());
			bpmExecErrDao.delete(id);
			bpmExecParamsDao.deleteByMainId(id);
		} finally {
			lock.unlock();
		}
	}

	public void removeByIdList(List<String> ids) {
		for (String id : ids) {
			delete(id);
		}
	}

	/**
	 * Stores the status, next run time (createTime) and repeat count of the records.
	 */
	public void retry(List<BpmExecErrPo> pos) {
		for (BpmExecErrPo po : pos) {
			bpmExecErrDao.updateRetry(po);
		}
	}

	private BpmExecErrPo buildByTaskId(String reqType, String actionType, String taskId, Exception ex, BpmnAsyncStatus status, String ip, String createBy, String account) {
		BpmExecErrPo po = newPo(taskId, reqType, actionType, ex, status, ip, createBy, account);
		po.setTaskId(taskId);
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			return po;
		}
		po.setNodeId(task.getNodeId());
		po.setProcDefId(task.getProcDefId());
		po.setProInstId(task.getProcInstId());
		po.setSubject(task.getSubject());
		BpmInstPo inst = StringUtil.isBlank(task.getProcInstId()) ? null : bpmInstRepository.get(task.getProcInstId());
		if (inst != null) {
			po.setBusiDataId(inst.getBizKey());
			if (StringUtil.isBlank(po.getSubject())) {
				po.setSubject(inst.getSubject());
			}
		}
		return po;
	}

	private BpmExecErrPo newPo(String id, String reqType, String actionType, Exception ex, BpmnAsyncStatus status, String ip, String createBy, String account) {
		BpmExecErrPo po = new BpmExecErrPo();
		po.setId(id);
		po.setErrType(reqType);
		po.setActionType(actionType);
		po.setStatus(status.getValue());
		po.setRepeatTimes(0);
		po.setIp(ip);
		po.setCreateBy(createBy);
		Map<String, Object> attrMap = new HashMap<>();
		attrMap.put("account", account);
		po.setAttrData(JacksonUtil.toJsonString(attrMap));
		po.setTenantId(TenantContext.getCurrentTenantId());
		po.setCreateTime(new Date());
		if (ex != null) {
			po.setRetMsg("原因：" + ExceptionUtil.analysisCauseWithState(ex).getSecond() + "\n详情：" + Throwables.getStackTraceAsString(ex));
		}
		po.setBuiltAt(System.nanoTime());
		return po;
	}

	private BpmExecParamsPo buildParams(String mainId, String params, String busiData) {
		BpmExecParamsPo paramsPo = new BpmExecParamsPo();
		paramsPo.setId(mainId);
		paramsPo.setMainId(mainId);
		paramsPo.setParams(params);
		paramsPo.setBusiData(busiData);
		return paramsPo;
	}

	/**
	 * The parameters that the replay reads back to rebuild the command.
	 */
	private Map<String, Object> getTaskParams(TaskFinishCmd taskCmd, IbpsTaskFinishCmd ibpsCmd, String ip) {
		Map<String, Object> params = new HashMap<>();
		params.put("ip", ip);
		params.put("approvalOpinion", taskCmd.getApprovalOpinion());
		params.put("variables", taskCmd.getVariables());
		if (ibpsCmd == null) {
			return params;
		}
		params.put("signature", ibpsCmd.getSignature());
		params.put("version", ibpsCmd.getVersion());
		params.put("jumpType", ibpsCmd.getJumpType());
		params.put("nodeUsers", ibpsCmd.getNodeUsers());
		params.put("triggerMultiInstance", ibpsCmd.getTriggerMultiInstance());
		params.put("triggerUsers", ibpsCmd.getTriggerUsers());
		params.put("directHandlerSign", ibpsCmd.getDirectHandlerSign());
		params.put("actionAlias", ibpsCmd.getActionAlias());
		params.put("opinionIdentity", ibpsCmd.getOpinionIdentity());
		params.put("formOptions", ibpsCmd.getFormOptions());
		params.put("dataSaveMode", ibpsCmd.getDataMode());
		Map<String, Object> transitVars = new HashMap<>(ibpsCmd.getTransitVars());
		transitVars.keySet().removeAll(REBUILT_TRANSIT_VARS);
		params.put("transitVars", transitVars);
		return params;
	}

	/**
	 * The given account, else the account of the current user when it is the creator, else the
	 * creator's account from the user table.
	 */
	private String getAccount(String userId, String account) {
		if (StringUtil.isNotBlank(account) || StringUtil.isBlank(userId)) {
			return account;
		}
		User user = ContextUtil.getCurrentUser();
		if (user != null && userId.equals(user.getUserId())) {
			return user.getAccount();
		}
		PartyUserPo partyUser = PartyUtil.getUser(userId);
		return partyUser == null ? null : partyUser.getAccount();
	}

	private String getCurrentIp() {
		ContextBaseModelVo contextVo = ContextUtil.getContextVo();
		return contextVo == null ? null : contextVo.getCurrentUserIp();
	}

	private List<String> splitIds(String ids) {
		List<String> list = new ArrayList<>();
		if (StringUtil.isBlank(ids)) {
			return list;
		}
		for (String id : ids.split(",")) {
			if (StringUtil.isNotBlank(id)) {
				list.add(id.trim());
			}
		}
		return list;
	}
}

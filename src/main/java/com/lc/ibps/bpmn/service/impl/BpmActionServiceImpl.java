/*
 * Runs the configured action settings for process events and keeps the task list rows in step with
 * task changes. It creates a row for each qualified executor, adds rows on assignment, shift and
 * delegation, updates status and lock flags, and deletes rows. All task list writes go through the
 * BpmTaskList domain object. Existing rows are read through BpmTaskListRepository, and task and
 * instance data come from their own repositories. Most new rows are copies of an existing row for
 * the task with the id cleared, so they are stored as new records, and a different assigner set.
 * Executors of extended identity types are expanded through BpmIdentityExtractService before rows
 * are built.
 */
package com.lc.ibps.bpmn.service.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.activiti.util.BpmTaskIdentityUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.delegate.BpmDelegateTask;
import com.lc.ibps.bpmn.api.model.delegate.BpmVariable;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmActionService;
import com.lc.ibps.bpmn.domain.BpmTaskList;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineActionSettingPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskListPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineActionSettingRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskListRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.strategy.action.setting.BpmActionSettingStrategyExecutor;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class BpmActionServiceImpl implements BpmActionService {

	private BpmDefineActionSettingRepository bpmDefineActionSettingRepository;

	/**
	 * Domain object that carries out every task list insert, update and delete in this class.
	 */
	private BpmTaskList bpmTaskList;

	private BpmInstRepository bpmInstRepository;

	private BpmTaskRepository bpmTaskRepository;

	private BpmTaskListRepository bpmTaskListRepository;

	private BpmIdentityExtractService bpmIdentityExtractService;

	@Autowired
	public void setBpmDefineActionSettingRepository(BpmDefineActionSettingRepository bpmDefineActionSettingRepository) {
		this.bpmDefineActionSettingRepository = bpmDefineActionSettingRepository;
	}

	@Autowired
	public void setBpmTaskList(BpmTaskList bpmTaskList) {
		this.bpmTaskList = bpmTaskList;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	/**
	 * Injected lazily, so the task repository is only resolved the first time it is used.
	 */
	@Lazy
	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}
	
	@Autowired
	public void setBpmTaskListRepository(BpmTaskListRepository bpmTaskListRepository) {
		this.bpmTaskListRepository = bpmTaskListRepository;
	}
	
	@Autowired
	public void setBpmIdentityExtractService(BpmIdentityExtractService bpmIdentityExtractService) {
		this.bpmIdentityExtractService = bpmIdentityExtractService;
	}

	/**
	 * Accepts six setting types, prevHandler, postHandler, createScript, completeScript,
	 * startScript and endScript, compared ignoring case; any other value, null included, gives
	 * false.
	 */
	private boolean isValid(String settingType) {
		if (!"prevHandler".equalsIgnoreCase(settingType))
			if (!"postHandler".equalsIgnoreCase(settingType)) {
				if (!"createScript".equalsIgnoreCase(settingType)) {
					if (!"completeScript".equalsIgnoreCase(settingType))
						if (!"startScript".equalsIgnoreCase(settingType)) {
							if (!"endScript".equalsIgnoreCase(settingType)) {
								return false;
							}
						}
				}
			}
		return true;
	}

	
	@Override
	public boolean execute(ActionCmd cmd, String procDefId, String nodeId, String settingType, String actionName, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		// An unknown type such as "foo" returns false without querying. True comes back only when
		// stored settings match the type, definition, node and action name, and those settings are
		// then run by the strategy executor.
		if (!isValid(settingType))
			return false;
		List<BpmDefineActionSettingPo> settings = bpmDefineActionSettingRepository.findByExecute(settingType, procDefId, nodeId, actionName);
		if (BeanUtils.isNotEmpty(settings)) {
			BpmActionSettingStrategyExecutor.execute(cmd, settings,nodeDef, delegateTask);
			return true;
		}
		return false;
	}


	/**
	 * Builds one pending, unlocked row per qualified executor of the new task, with instance
	 * fields taken from the process instance the command carries.
	 */
	public void createTaskDataByBatch(BpmDelegateTask execution, ActionCmd cmd) {
		// 获取有效的办理人
		List<BpmIdentity> executors = handleBpmIdentityType(BpmTaskIdentityUtil.getQualfiedExecutors(execution, cmd));
		// 实例信息
		Object processInstObject = cmd.getVariable("processInstance");
		// The command variables are checked first and the transit variables only when that gives
		// null; the object has to be a BpmInstPo, and it has to be present whenever there are
		// executors.
		processInstObject = Optional.ofNullable(processInstObject).orElse(cmd.getTransitVars("processInstance"));
		BpmInstPo bpmInstPo = (BpmInstPo) processInstObject;
		List<BpmTaskListPo> bpmTaskListPos = new ArrayList<BpmTaskListPo>();
		for (BpmIdentity executor : executors) {
			BpmTaskListPo po = new BpmTaskListPo();
			po.setDataId(bpmInstPo.getBizKey());
			po.setProcDefId(bpmInstPo.getProcDefId());
			po.setProcDefKey(bpmInstPo.getProcDefKey());
			po.setProcDefName(bpmInstPo.getProcDefName());
			po.setInstId(bpmInstPo.getId());
			po.setInstSubject(bpmInstPo.getSubject());
			po.setInstStatus(ProcInstStatus.STATUS_RUNNING.getKey());
			po.setTaskId(execution.getId());
			po.setTaskStatus("pedding");
			po.setNodeId(execution.getTaskDefinitionKey());
			po.setNodeName(execution.getName());
			po.setLocked("N");
			po.setAssigner(executor.getId());
			po.setAssignType(executor.getUserTypeSource());
			bpmTaskListPos.add(po);
		}
		// 批量添加
		if (BeanUtils.isNotEmpty(bpmTaskListPos)) {
			// Skipped when there are no executors, so no empty batch is sent.
			bpmTaskList.createBatch(bpmTaskListPos);
		}
	}


	public void updateTaskDataOfInstStatus(String instId, String instStatus) {
		bpmTaskList.updateInstStatus(instId, instStatus);
	}


	@Override
	public void updateTaskDataOfInstStatusByBpmInstId(String processInstId, String instStatus) {
		bpmTaskList.updateTaskDataOfInstStatusByBpmInstId(processInstId, instStatus);
	}


	@Override
	public void updateTaskDataOfTaskStatus(String taskId, String taskStatus) {
		bpmTaskList.updateTaskStatus(taskId, taskStatus);
	}


	@Override
	public void removeTaskDataOfCompleted(String taskId, String currUserId) {
		//根据TaskId删除TaskList除当前用户的数据
		bpmTaskList.deleteByTaskIdAndNotUserId(taskId,currUserId);
		
	}


	@Override
	public void updateTaskDataOfTaskStatus(String taskId, String taskStatus, String userId) {
		bpmTaskList.updateTaskStatus(taskId, taskStatus, userId);
		
	}


	@Override
	public void updateTaskDataOfInstStatus(List<String> instList,String instStatus) {
		bpmTaskList.updateInstStatus(instList,instStatus);
	}


	@Override
	public void removeTaskDatas(List<String> instList, String taskStatus, String taskId) {
		bpmTaskList.deleteByTaskId(instList,taskStatus,taskId);
	}


	@Override
	public void removeTaskDatas(List<String> taskIds) {
		// A null or empty list returns here, so the delete never runs without ids.
		if(BeanUtils.isEmpty(taskIds)) return ;
		bpmTaskList.deleteByTaskIds(taskIds);
	}


	@Override
	public void copyTaskDataOfTaskStatus(String taskId, String settingTaskStatusHandled) {
		// Only the task's first row is copied. The copy gets a null id so it is inserted, the
		// current user as assigner and the given status, and the original row stays as it is.
		BpmTaskListPo po = bpmTaskListRepository.getByTaskIdOfFirst(taskId);
		if(BeanUtils.isNotEmpty(po)){
			BpmTaskListPo copy = (BpmTaskListPo)BeanUtils.copy(po);
			copy.setId(null);
			copy.setAssigner(ContextUtil.getCurrentUserId());
			copy.setTaskStatus(settingTaskStatusHandled);
			bpmTaskList.create(copy);
		}
		
	}


	@Override
	public void assigneeTaskData(String taskId, List<String> assignerIds) {
		BpmTaskListPo po = bpmTaskListRepository.getByTaskIdOfFirst(taskId);
		// Does nothing without a row for the task or without assigner ids. Otherwise each assigner
		// gets a copy of the first row, which keeps that row's status and lock values.
		if(BeanUtils.isNotEmpty(po) && BeanUtils.isNotEmpty(assignerIds)){
			List<BpmTaskListPo> pos = new ArrayList<BpmTaskListPo>();
			for(String assignerId :assignerIds){
				BpmTaskListPo copy = (BpmTaskListPo)BeanUtils.copy(po);
				copy.setId(null);
				copy.setAssigner(assignerId);
				pos.add(copy);
			}
			if(BeanUtils.isNotEmpty(pos))
				bpmTaskList.createBatch(pos);
		}
		
	}


	@Override
	public void updateTaskDataOfTaskLocked(String taskId, String currentUserId, String locked) {
		PartyUserPo user = PartyUtil.getUser(currentUserId);
		// Super users go through the update that takes no assigner. Other users, and ids with no
		// user found, go through the update limited to their own id.
		if(BeanUtils.isNotEmpty(user) && user.isSuper()) 
			bpmTaskList.updateTaskLockedNoAssigner(taskId,locked);
		else 
			bpmTaskList.updateTaskLocked(taskId,currentUserId,locked);
		
	}


	@Override
	public void shiftTaskDatas(String taskId, String owner, List<String> assigners) {
		// The owner must already hold a row for the task, otherwise the no-permission shift error
		// is thrown before anything is written.
		BpmTaskListPo po = bpmTaskListRepository.getByTaskIdUserId(taskId,owner);
		if(BeanUtils.isEmpty(po)) throw new BaseException(StateEnum.ERROR_BPMN_SHIFT_NO_PERMISSION.getCode(),StateEnum.ERROR_BPMN_SHIFT_NO_PERMISSION.getText());
		List<BpmTaskListPo> pos = new ArrayList<BpmTaskListPo>();
		// Each assigner gets a copy of the owner's row. The owner's row is deleted only after the
		// copies are created, so an empty assigner list just removes the owner's row.
		for(String assigner :assigners ){
			BpmTaskListPo copy = (BpmTaskListPo)BeanUtils.copy(po);
			copy.setId(null);
			copy.setAssigner(assigner);
			pos.add(copy);
		}
		if(BeanUtils.isNotEmpty(pos))
			bpmTaskList.createBatch(pos);
		// 需要移除之前的数据
		bpmTaskList.delete(po.getId());
	}


	@Override
	public void delegateTaskDatas(String taskId, String owner, List<String> assigners) {
		// Unlike shifting, rows are built fresh from the task and its instance rather than copied,
		// so the task has to exist and its process instance id locates the instance.
		BpmTaskPo bpmTask = bpmTaskRepository.get(taskId);
		BpmInstPo bpmInstPo= bpmInstRepository.get(bpmTask.getProcInstId());
		List<BpmTaskListPo> pos = new ArrayList<BpmTaskListPo>();
		for(String assigner :assigners ){
			BpmTaskListPo po = new BpmTaskListPo();
			po.setDataId(bpmInstPo.getBizKey());
			po.setProcDefId(bpmInstPo.getProcDefId());
			po.setProcDefKey(bpmInstPo.getProcDefKey());
			po.setProcDefName(bpmInstPo.getProcDefName());
			po.setInstId(bpmInstPo.getId());
			po.setInstSubject(bpmInstPo.getSubject());
			po.setInstStatus(ProcInstStatus.STATUS_RUNNING.getKey());
			po.setTaskId(bpmTask.getId());
			po.setTaskStatus("pedding");
			po.setNodeId(bpmTask.getNodeId());
			po.setNodeName(bpmTask.getName());
			po.setLocked("N");
			po.setAssigner(assigner);
			pos.add(po);
		}
		// 批量添加
		if(BeanUtils.isNotEmpty(pos))
			bpmTaskList.createBatch(pos);
		//提交之前移除Owner
		TransactionHelper.doBeforeCommit(status -> {
			// The owner's row is looked up and deleted just before the surrounding transaction
			// commits, not at once; if the owner has no row, nothing is deleted.
			BpmTaskListPo ownerPo = bpmTaskListRepository.getByTaskIdUserId(taskId,owner);
			if(BeanUtils.isNotEmpty(ownerPo)) 
				bpmTaskList.delete(ownerPo.getId());
		});
		
		
	}


	@Override
	public void unshiftTaskDatas(String taskId, String owner, List<String> assigners) {
		// Undoes a shift: the rows the given assigners hold for the task are replaced by one owner
		// row copied from the first of them. With no such rows nothing changes.
		List<BpmTaskListPo> taskListPos = bpmTaskListRepository.findByTaskIdUserIds(taskId,assigners);
		if(BeanUtils.isEmpty(taskListPos)) return;
		BpmTaskListPo po = (BpmTaskListPo)BeanUtils.copy(taskListPos.get(0));
		po.setId(null);
		po.setAssigner(owner);
		bpmTaskList.create(po);
		// Every matched assigner row is removed; for example, two assigners with rows leave one
		// owner row and none for them.
		for(BpmTaskListPo bpmTaskListPo :taskListPos){
			bpmTaskList.delete(bpmTaskListPo.getId());
		}
	}


	@Override
	public void updateTasksDataOfTaskStatus(List<String> ids, String status) {
		bpmTaskList.updateTasksStatus(ids,status);
	}
	
	
	/**
	 * 处理扩展的类型
	 */
	private List<BpmIdentity> handleBpmIdentityType(List<BpmIdentity> executors) {
		// 空值处理
		if(BeanUtils.isEmpty(executors)) return Collections.emptyList();
		// 需要处理的值
		List<BpmIdentity> others = new ArrayList<BpmIdentity>();
		// Identities with a blank type or the type employee are kept as they are, and every other
		// type is collected for expansion.
		for(BpmIdentity identity: executors){
			if(!StringUtil.isNotBlank(identity.getType()) || "employee".equals(identity.getType())) continue;
			others.add(identity);
		}
		// 空值判断处理
		if(BeanUtils.isEmpty(others)) return executors;
		// 放到最后
		executors.removeAll(others);
		// 处理扩展值
		List<BpmIdentity> bpmIdentities = bpmIdentityExtractService.extractBpmIdentity(others);
		// Expanded identities come first, then the remaining originals, which were already removed
		// in place from the caller's list. distinct drops repeats by equals, so a user who is both
		// expanded and listed directly appears once, at the expanded position.
		return Stream.concat(bpmIdentities.stream(), executors.stream()).distinct().collect(Collectors.toList());
	}
	

}

/*
 * Builds and enriches carbon-copy ("circulate") notification records for process instances.
 * conversionNotifyEmployeeIds merges organisation members and user ids into one id list.
 * buildCirculateRecerPo turns that list into unread receiver entries, and buildCirculatePo renders
 * the notice text from templates and attaches those receivers. checkCirculateButton rejects a task
 * whose node has no "circulate" button. The build overloads fill display fields on stored records
 * for a given user. Collaborators are fetched from the application context into static fields when
 * the class is initialised.
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.org.constant.PartyType;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.builder.Builder;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.TaskFinishCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.TemplateType;
import com.lc.ibps.bpmn.api.constant.TemplateVar;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculateRecerPo;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculateRecerTbl;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmCirculateRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeeTbl;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <pre>
 * 描述：抄送通知公共类
 * </pre>
 */
public class BpmCirculateUtil {
	/**
	 * Resolved from the application context during class initialisation, so that context must
	 * exist before this class is first used.
	 */
	private static IBpmDefineReader bpmDefineReader = AppUtil.getBean(IBpmDefineReader.class);

	private static BpmDefineService bpmDefineService= AppUtil.getBean(BpmDefineService.class);

	private static BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);

	private static BpmCirculateRepository bpmCirculateRepository = AppUtil.getBean(BpmCirculateRepository.class);

	/**
	 * Fills the caller's vars map in place with template variables, then renders the title, text
	 * and HTML from templateType. A template that fails to render throws an IllegalStateException. The
	 * record's type is always the circulate template key, whatever templateType was used for the
	 * text.
	 */
	public static BpmCirculatePo buildCirculatePo(IBpmProcInst instance, String nodeId, Map<String, Object> vars,
												  TaskFinishCmd cmd, TemplateType templateType, List<BpmCirculateRecerPo> circulateRecerPos) {
		String notifyTitle = null;
		String notifyContent = null;
		String notifyHtmlContent = null;
		String instStarterId = instance.getCreateBy();
		PartyEmployeePo instStarter = PartyUtil.getEmployee(instStarterId);
		// A missing starter employee does not stop the build; the literal "Unknow" is used as the
		// name.
		String instStarterName = BeanUtils.isEmpty(instStarter) ? "Unknow" : instStarter.getName();
		String baseUrl = AppUtil.getProperty(TemplateVar.BASE_URL.getKey());
		vars.put(TemplateVar.BASE_URL.getKey(), baseUrl);
		vars.put(TemplateVar.INST_SUBJECT.getKey(), instance.getSubject());
		// The node id itself, not a display name, is stored under the node-name key.
		vars.put(TemplateVar.NODE_NAME.getKey(), nodeId);
		vars.put(TemplateVar.CAUSE.getKey(), cmd.getApprovalOpinion());
		vars.put(TemplateVar.INST_STARTER_ID.getKey(),instStarterId);
		vars.put(TemplateVar.INST_ID.getKey(),instance.getId());
		vars.put(TemplateVar.INST_STARTER_NAME.getKey(), instStarterName);

		vars.put(TemplateVar.ACCESS_TOKEN.getKey(), ContextUtil.getCurrentAccessToken());
		vars.put(TemplateVar.SYSTEM_ID.getKey(), ContextUtil.getCurrentSystemId());
		vars.put(TemplateVar.TENANT_ID.getKey(), TenantContext.getCurrentTenantId());
		try {
			notifyTitle = NotifyUtil.getTitle(templateType.getKey(), vars);
			notifyContent = NotifyUtil.getText(templateType.getKey(), vars);
			notifyHtmlContent = NotifyUtil.getHtml(templateType.getKey(), vars);
		} catch (TemplateException | IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		// The notifier stored on the record is the current user, not the instance starter. The
		// process definition id fills both the first and the third constructor arguments.
		BpmCirculatePo circulatePo = new BpmCirculatePo(instance.getProcDefId(), instance.getBpmnInstId(), instance.getProcDefId(), instance.getId(), nodeId,
				ContextUtil.getCurrentUserId(), notifyTitle, TemplateType.BPM_TASK_CIRCULATE.getKey(), notifyContent,notifyHtmlContent);
		// With no receivers, the record's receiver list is left unset rather than replaced by an
		// empty list.
		if (BeanUtils.isNotEmpty(circulateRecerPos)){
			circulatePo.setBpmCirculateRecerPoList(circulateRecerPos);
		}
		return circulatePo;
	}

	/**
	 * Creates one unread ("N") receiver per id, stamped with the current tenant. Duplicate ids
	 * give duplicate receivers. Null or empty input returns the immutable shared empty list.
	 */
	public static List<BpmCirculateRecerPo> buildCirculateRecerPo(List<String> notifyEmployeeIds){
		if (BeanUtils.isEmpty(notifyEmployeeIds)){
			return Collections.emptyList();
		}
		List<BpmCirculateRecerPo> list = new ArrayList<>();

		for (String userId : notifyEmployeeIds) {
			list.add(Builder.of(BpmCirculateRecerPo::new)
					.with(BpmCirculateRecerTbl::setReceiverId,userId)
					.with(BpmCirculateRecerTbl::setIsRead,"N")
					.with(BpmCirculateRecerTbl::setTenantId, TenantContext.getCurrentTenantId())
					.build());
		}

		return list;
	}


	/**
	 * Merges the active employees of the given orgs with the given user ids in a HashSet, so
	 * duplicates collapse and order is not defined. For example, org members [u1,u2] plus users
	 * [u2,u3] give three ids. Returns null, not an empty list, when both inputs are empty.
	 */
	public static List<String> conversionNotifyEmployeeIds(List<String> orgIds, List<String> userIds) {

		if( BeanUtils.isEmpty(orgIds ) && BeanUtils.isEmpty(userIds ) ){
			return null;
		}
		Set<String> collect = new HashSet<>();
		if (BeanUtils.isNotEmpty(orgIds)){
			List<PartyEmployeePo> activeEmployees = PartyUtil.findActiveEmployeeByOrgIds(orgIds);
			// Replaces the empty set with the org members' ids, so the user ids are added on top
			// of them.
			collect = activeEmployees.stream().map(PartyEmployeeTbl::getId).collect(Collectors.toSet());
		}
		if (BeanUtils.isNotEmpty(userIds)){
			collect.addAll(userIds);
		}
		return new ArrayList<>(collect);
	}

	/**
	 * A blank taskId passes without any check. Otherwise the task's node is resolved from its
	 * process definition, and BaseException, carrying the node name and the circulate action
	 * value, is thrown when no button has that alias.
	 */
	public static void checkCirculateButton(String taskId){

		//判断当前节点是否有抄送按钮
		if (StringUtil.isBlank(taskId)){
			return;
		}
		// The repository's for-update mode is switched on for this single get only and switched
		// off right after it.
		bpmTaskRepository.setForUpdate();
		BpmTaskPo bpmTask = bpmTaskRepository.get(taskId);
		bpmTaskRepository.removeForUpdate();

		IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(bpmTask.getProcDefId(), bpmTask.getNodeId());

		List<Button> buttons = taskNodeDef.getButtonList();

		// The alias must equal "circulate" exactly, including case.
		boolean circulate = buttons.stream().filter(button -> button.getAlias().equals("circulate")).findAny().isPresent();

		if (!circulate){
			throw new BaseException(StateEnum.ERROR_BPMN_NODE_NOT_DESIGNATE_BUTTON.getCode(),
					String.format(StateEnum.ERROR_BPMN_NODE_NOT_DESIGNATE_BUTTON.getText(), taskNodeDef.getName(),ActionType.CIRCULATE.getValue()),
					new Object[]{taskNodeDef.getName(),ActionType.CIRCULATE.getValue()});
		}
	}


	/**
	 * Enriches each record in place for user uid. A null or empty list does nothing.
	 */
	public static void build(List<BpmCirculatePo> list,String uid){
		if (BeanUtils.isEmpty(list)){
			return;
		}
		for (BpmCirculatePo circulatePo : list) {
			build(circulatePo,uid);
		}
	}

	/**
	 * Sets uid's read state and the notifier's display name, then the node and definition names
	 * when those lookups find something. A null record is ignored.
	 */
	public static void build(BpmCirculatePo circulatePo,String uid){
		if (BeanUtils.isEmpty(circulatePo)){
			return;
		}
		String isRead = bpmCirculateRepository.isRead(circulatePo.getId(), uid);
		circulatePo.setIsRead(isRead);
		circulatePo.setNotifierName(PartyUtil.get(PartyType.EMPLOYEE.getValue(), circulatePo.getNotifier()));
		// Records with no node id, or whose node is not found in the definition, keep no node
		// name.
		if (BeanUtils.isNotEmpty(circulatePo.getNodeId())){
			IBpmNodeDefine nodeDefine = bpmDefineReader.getNode(circulatePo.getProcDefId(), circulatePo.getNodeId());
			if (BeanUtils.isNotEmpty(nodeDefine)){
				circulatePo.setNodeName(nodeDefine.getName());
			}
		}
		IBpmDefine bpmDefine = bpmDefineService.getBpmDefinitionByDefId(circulatePo.getProcDefId());
		// An unknown definition id leaves the definition name unset instead of failing.
		if (BeanUtils.isNotEmpty(bpmDefine)){
			circulatePo.setProcDefName(bpmDefine.getName());
		}
	}

}

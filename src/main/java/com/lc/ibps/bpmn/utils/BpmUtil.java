package com.lc.ibps.bpmn.utils;

import org.redisson.api.RedissonClient;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/**
 * 流程工具类：实例办理校验与上级实例的表单设置。
 */
public class BpmUtil {

	/**
	 * A validator that lets only one request at a time handle a process instance. An instance
	 * is guarded through its top-level instance, so a sub-process and the process that started
	 * it are not handled at the same time.
	 */
	public static IHandlerValidator<UniqueHandlerValidation> validationForBatch(BpmInstRepository bpmInstRepository) {
		RedissonClient redissonClient = AppUtil.getBean(RedissonClient.class);
		return new UniqueHandlerValidation(redissonClient, instId -> getTopInstId(bpmInstRepository, instId));
	}

	/**
	 * Takes the instance for the validator; throws HandlingTaskException when another request
	 * is handling it.
	 */
	public static void validation(IHandlerValidator<UniqueHandlerValidation> validator, String proInstId) {
		validator.validate(proInstId);
	}

	/**
	 * The global form of the definition of the instance's parent instance, or null when the
	 * instance has no parent or that definition has no global form.
	 */
	public static IExtForm getParentGlobalForm(String instId) {
		BpmInstRepository bpmInstRepository = AppUtil.getBean(BpmInstRepository.class);
		BpmInstPo inst = bpmInstRepository.get(instId);
		if (inst == null || StringUtil.isBlank(inst.getParentInstId())) {
			return null;
		}
		BpmInstPo parent = bpmInstRepository.get(inst.getParentInstId());
		if (parent == null) {
			return null;
		}
		IBpmDefineReader bpmDefineReader = AppUtil.getBean(IBpmDefineReader.class);
		IBpmProcDefine<IBpmProcExtendDefine> define = bpmDefineReader.getBpmProcDefine(parent.getProcDefId());
		if (define == null) {
			return null;
		}
		return ((BpmProcExtendDefine) define.getBpmProcExtendDefine()).getGlobalForm();
	}

	private static String getTopInstId(BpmInstRepository bpmInstRepository, String instId) {
		String topInstId = instId;
		BpmInstPo inst = bpmInstRepository.get(instId);
		while (inst != null && StringUtil.isNotBlank(inst.getParentInstId())) {
			topInstId = inst.getParentInstId();
			inst = bpmInstRepository.get(topInstId);
		}
		return topInstId;
	}
}

/**
 * Stand-in for the workflow engine's definition reader and definition service: reads the
 * definitions from the table bpm_define (id, def_json) on the current data source, each stored as
 * JSON {name, nodes: [{nodeId, name, buttons: [{alias, name}]}], boDefine: {key, version, saveType},
 * globalForm: {type}}, instead of parsing deployed process models.
 */
package com.lc.ibps.bpmn.engine.define;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;

/**
 * 流程定义读取：从表 bpm_define 读取JSON定义。
 */
@Service
public class DefaultBpmDefineReader implements IBpmDefineReader, BpmDefineService {

	private MybatisTemplateProvider mybatisTemplateProvider;

	@Autowired
	public void setMybatisTemplateProvider(MybatisTemplateProvider mybatisTemplateProvider) {
		this.mybatisTemplateProvider = mybatisTemplateProvider;
	}

	@Override
	public IBpmNodeDefine getNode(String procDefId, String nodeId) {
		Define define = load(procDefId);
		if (define == null || define.nodes == null) {
			return null;
		}
		for (Node node : define.nodes) {
			if (node.getNodeId() != null && node.getNodeId().equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public IBpmProcDefine<IBpmProcExtendDefine> getBpmProcDefine(String defId) {
		return load(defId);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefId(String defId) {
		return load(defId);
	}

	private Define load(String defId) {
		List<?> rows = mybatisTemplateProvider.query("select def_json as json from bpm_define where id = #{p0,jdbcType=VARCHAR}", new Object[] { defId });
		if (rows.isEmpty()) {
			return null;
		}
		String json = (String) ((Map<?, ?>) rows.get(0)).get("json");
		return JacksonUtil.toBean(json, Define.class);
	}

	/**
	 * A definition as stored.
	 */
	public static class Define implements IBpmDefine, IBpmProcDefine<IBpmProcExtendDefine> {
		private String name;
		private List<Node> nodes;
		private ProcBoDefine boDefine;
		private ExtForm globalForm;

		@Override
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNodes(List<Node> nodes) {
			this.nodes = nodes;
		}

		public void setBoDefine(ProcBoDefine boDefine) {
			this.boDefine = boDefine;
		}

		public void setGlobalForm(ExtForm globalForm) {
			this.globalForm = globalForm;
		}

		@Override
		public IBpmProcExtendDefine getBpmProcExtendDefine() {
			BpmProcExtendDefine extendDefine = new BpmProcExtendDefine();
			extendDefine.setBoDefine(boDefine);
			extendDefine.setGlobalForm(globalForm);
			return extendDefine;
		}
	}

	/**
	 * A node as stored.
	 */
	public static class Node implements IBpmNodeDefine {
		private String nodeId;
		private String name;
		private List<Button> buttons = new ArrayList<>();

		@Override
		public String getNodeId() {
			return nodeId;
		}

		public void setNodeId(String nodeId) {
			this.nodeId = nodeId;
		}

		@Override
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public List<Button> getButtonList() {
			return buttons;
		}

		public void setButtons(List<Button> buttons) {
			this.buttons = buttons == null ? new ArrayList<>() : buttons;
		}
	}

	/**
	 * A global form as stored.
	 */
	public static class ExtForm implements IExtForm, Serializable {
		private static final long serialVersionUID = 1L;
		private FormCategory type;

		@Override
		public FormCategory getType() {
			return type;
		}

		public void setType(FormCategory type) {
			this.type = type;
		}
	}
}

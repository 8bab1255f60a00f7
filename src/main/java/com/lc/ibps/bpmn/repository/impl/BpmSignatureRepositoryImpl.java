/*
 * Repository for countersign settings kept per process definition and node, built on the generic
 * AbstractRepository, which also gets a cache name and a search index name from here. Both lookups
 * call findByKey with the named query findByDefId and its id query findIdsByDefId, and only the
 * parameter map differs. approveMessage turns the settings for one node into a small map that says
 * whether any setting exists and, if one does, its type.
 */
package com.lc.ibps.bpmn.repository.impl;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmSignature;
import com.lc.ibps.bpmn.persistence.dao.BpmSignatureQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmSignaturePo;
import com.lc.ibps.bpmn.repository.BpmSignatureRepository;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <pre> 
 * 描述：会签设置 处理实现类
 * </pre>
 */
@Repository
public class BpmSignatureRepositoryImpl extends AbstractRepository<String, BpmSignaturePo, BpmSignature> implements BpmSignatureRepository {
	
	private BpmSignatureQueryDao bpmSignatureQueryDao;
	
	/**
	 * Name handed to the base repository as its cache name; the running-process name is used here,
	 * not one specific to signatures.
	 */
	public String getInternalCacheName() {
		return "ibps.bpm.running";
	}
	public Class<BpmSignaturePo> getPoClass() {
		return BpmSignaturePo.class;
	}
	
	/**
	 * Index name the base repository is given for these records.
	 */
	public String getInternalElasticsearchIndex(){
		return "ibps_bpm_def_signature";
	}
	
	
	@Autowired
	public void setBpmSignatureQueryDao(BpmSignatureQueryDao bpmSignatureQueryDao) {
		this.bpmSignatureQueryDao = bpmSignatureQueryDao;
	}


	protected IQueryDao<String, BpmSignaturePo> getQueryDao() {
		return bpmSignatureQueryDao;
	}

	@Override
	public List<BpmSignaturePo> findByDefId(String defId) {
		return this.findByKey("findByDefId", "findIdsByDefId", b().a("defId",defId).p());
	}

	@Override
	public List<BpmSignaturePo> findByDefIdNodeId(String defId, String nodeId) {
		// Same named queries as findByDefId with nodeId added to the parameters, so filtering by
		// node depends on those queries reading nodeId.
		return this.findByKey("findByDefId", "findIdsByDefId", b().a("defId",defId).a("nodeId",nodeId).p());
	}

	@Override
	public Map<String, Object> approveMessage(String defId, String nodeId) {
		List<BpmSignaturePo> list = findByDefIdNodeId(defId, nodeId);
		Map<String,Object> map = Maps.newHashMap();
		// With several matching settings only the first one's type is reported. With none, the map
		// holds only signature=false and has no signatureType key.
		if(BeanUtils.isNotEmpty(list)){
			map.put("signature", true);
			map.put("signatureType", list.get(0).getType());
		}else{
			map.put("signature", false);
		}
		
		return map;
	}

	

}

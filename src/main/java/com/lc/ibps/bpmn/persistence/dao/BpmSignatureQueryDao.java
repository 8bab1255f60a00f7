package com.lc.ibps.bpmn.persistence.dao;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmSignaturePo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * <pre>
 * 描述：会签设置 查询DAO
 * </pre>
 */
@Mapper
public interface BpmSignatureQueryDao extends IQueryDao<String, BpmSignaturePo> {

	@Override
	@Select("select * from bpm_signature where id = #{id}")
	BpmSignaturePo get(String id);

	/**
	 * Statement run by findByKey("findByDefId", ...): the settings of a definition, of one node
	 * when the map holds a nodeId.
	 */
	@Select("<script>select * from bpm_signature where def_id = #{defId}"
			+ "<if test=\"nodeId != null\"> and node_id = #{nodeId}</if> order by id</script>")
	List<BpmSignaturePo> findByDefId(Map<String, Object> params);
}

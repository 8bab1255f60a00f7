package com.lc.ibps.bpmn.persistence.dao;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Update;

import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;

/**
 * 异步任务执行记录写入。
 */
@Mapper
public interface BpmExecErrDao {

	/**
	 * Inserts the record unless one with its id exists; returns the rows inserted.
	 */
	@Insert("insert ignore into bpm_exec_err (id, err_type, task_id, pro_inst_id, proc_def_id, node_id, busi_data_id, action_type, back_hand_mode, destination, subject, "
			+ "status, repeat_times, ret_msg, ip, attr_data, tenant_id, create_by, create_time) values (#{id}, #{errType}, #{taskId}, #{proInstId}, #{procDefId}, #{nodeId}, "
			+ "#{busiDataId}, #{actionType}, #{backHandMode}, #{destination}, #{subject}, #{status}, #{repeatTimes}, #{retMsg}, #{ip}, #{attrData}, #{tenantId}, #{createBy}, #{createTime})")
	int insertIgnore(BpmExecErrPo po);

	/**
	 * Updates the state of the stored record, keeping its creation time and repeat count. A
	 * record in finalStatus is not set to lateStatus. Returns the rows matched.
	 */
	@Update("update bpm_exec_err set err_type = #{po.errType}, task_id = #{po.taskId}, pro_inst_id = #{po.proInstId}, proc_def_id = #{po.procDefId}, node_id = #{po.nodeId}, "
			+ "busi_data_id = #{po.busiDataId}, action_type = #{po.actionType}, back_hand_mode = #{po.backHandMode}, destination = #{po.destination}, subject = #{po.subject}, "
			+ "status = #{po.status}, ret_msg = #{po.retMsg}, ip = #{po.ip}, attr_data = #{po.attrData}, tenant_id = #{po.tenantId}, create_by = #{po.createBy} "
			+ "where id = #{po.id} and not (status = #{finalStatus} and #{po.status} = #{lateStatus})")
	int update(BpmExecErrPo po, String finalStatus, String lateStatus);

	@Update("update bpm_exec_err set status = #{status}, create_time = #{createTime}, repeat_times = #{repeatTimes} where id = #{id}")
	int updateRetry(BpmExecErrPo po);

	@Delete("delete from bpm_exec_err where id = #{id}")
	int delete(String id);
}

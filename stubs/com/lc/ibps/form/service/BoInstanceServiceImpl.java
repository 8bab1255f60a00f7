/**
 * Stand-in for the form server's business-object instance service: builds the instance from the
 * business object's code and the JSON data handed in, and gives a stored instance as a model
 * that carries only its id, instead of reading business-object tables of the form server.
 */
package com.lc.ibps.form.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.BoDefModel;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;

/**
 * 业务对象实例服务。
 */
@Service
public class BoInstanceServiceImpl implements IBoInstanceService {

	private static final int STATE_INVALID_DATA = 6030001;

	@Override
	public APIResult<DataObjectModel> getDataObject(String dataSaveMode, String dataId, String boKey, Integer version) {
		Map<String, Object> data = new HashMap<>();
		data.put("id", dataId);
		return new APIResult<>(createModel(boKey, data));
	}

	/**
	 * Fails with a cause when the data is not a JSON object.
	 */
	@Override
	public APIResult<DataObjectModel> createDataObject(DataObjectVo vo) {
		Map<String, Object> data;
		try {
			data = JacksonUtil.toMap(vo.getBusData());
		} catch (IllegalArgumentException e) {
			return new APIResult<>(STATE_INVALID_DATA, String.format("业务对象【%s】的数据格式错误", vo.getKey()));
		}
		return new APIResult<>(createModel(vo.getKey(), data));
	}

	private DataObjectModel createModel(String boKey, Map<String, Object> data) {
		BoDefModel boDef = new BoDefModel();
		boDef.setCode(boKey);
		DataObjectModel model = new DataObjectModel();
		model.setBoDef(boDef);
		model.setData(data);
		return model;
	}
}

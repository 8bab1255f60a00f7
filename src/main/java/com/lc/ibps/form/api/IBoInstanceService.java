package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 业务对象实例服务（表单服务）。
 */
public interface IBoInstanceService {

	/**
	 * The stored instance dataId of the business object boKey, read in the given save mode.
	 */
	APIResult<DataObjectModel> getDataObject(String dataSaveMode, String dataId, String boKey, Integer version);

	/**
	 * An instance of the business object built from the JSON data of the request.
	 */
	APIResult<DataObjectModel> createDataObject(DataObjectVo vo);
}

/*
 * Normalises control variables on a process command and prepares variable maps. The four setter
 * methods apply one rule to their named command variable. A non-empty argument overwrites any
 * stored value. With no argument, a stored value is converted to the target type and stored back.
 * When neither exists, a default is stored: true for saving business data, "default" for the save
 * mode, false for ignoring permissions, and null for the start user. setGlobalVariable converts
 * request values, or definition defaults, by each definition's data type. transferVars filters
 * process variables down to those usable by FreeMarker templates.
 */
package com.lc.ibps.bpmn.utils;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ConvertUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.constant.TemplateVar;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 流程命令变量公共类
 *
 */
public class BpmCmdVariableUtil {
    /**
     * 设置cmd的变量isSaveBusinessData_
     * @param cmd 命令
     * @param isSaveBusinessData  是否保存业务数据
     */
    public static void setIsSaveBusinessData(ActionCmd cmd, Boolean isSaveBusinessData) {
        // For example, a stored "false" string with a null argument is stored back as Boolean
        // false, while a stored value with argument true is replaced by true.
        if (BeanUtils.isNotEmpty(cmd.getVariable("isSaveBusinessData_"))  ) {
            if( BeanUtils.isNotEmpty(isSaveBusinessData)){
                cmd.addVariable( "isSaveBusinessData_", isSaveBusinessData);
            } else {
                isSaveBusinessData = ConvertUtil.convertValueIfNecessary(cmd.getVariable("isSaveBusinessData_"), Boolean.class);
                cmd.addVariable("isSaveBusinessData_", isSaveBusinessData);
            }
        }else{
            if(BeanUtils.isEmpty(isSaveBusinessData)){
                // 默认业务数据保存
                isSaveBusinessData = true;
            }
            cmd.addVariable("isSaveBusinessData_", isSaveBusinessData);
        }
    }

    /**
     * 设置业务操作模式
     * @param cmd 命令
     * @param saveBusinessDataMode 业务保存模式
     */
    public static void setSaveBusinessDataMode(ActionCmd cmd, String saveBusinessDataMode) {
        if (BeanUtils.isNotEmpty(cmd.getVariable("saveBusinessDataMode_"))  ) {
            // Uses isNotBlank, so a whitespace-only mode argument counts as absent: it keeps the
            // stored mode, or gets "default" when none is stored.
            if( StringUtil.isNotBlank(saveBusinessDataMode)){
                cmd.addVariable( "saveBusinessDataMode_", saveBusinessDataMode);
            } else {
                saveBusinessDataMode = ConvertUtil.convertValueIfNecessary(cmd.getVariable("saveBusinessDataMode_"), String.class);
                cmd.addVariable("saveBusinessDataMode_", saveBusinessDataMode);
            }
        }else{
            if(StringUtil.isBlank(saveBusinessDataMode)){
                // 默认业务保存模式
                saveBusinessDataMode = "default";
            }
            cmd.addVariable("saveBusinessDataMode_", saveBusinessDataMode);
        }
    }

    /**
     * 将流程变量定义的值放入参数
     * @param varMap
     * @param list
     * @param params
     * @return
     */
    public static Map<String, Object> setGlobalVariable( Map<String, ?> varMap,List<IBpmVariableDefine> list,Map<String, Object> params){
        // A non-empty varMap replaces defaults for every definition, including keys it does not
        // contain, which are then not stored. Defaults apply only when varMap is null or empty.
        // params is modified and also returned.
        for(IBpmVariableDefine varDef:list){
            String reqValue=null;
            if(BeanUtils.isNotEmpty(varMap)) {
                // A key missing from varMap gives null, so that definition is skipped below even
                // if it has a default.
                reqValue = Objects.toString(varMap.get(varDef.getKey()), null);
            }else{
                reqValue = Objects.toString(varDef.getDefaultVal(), null);
            }
            // Null or empty values are skipped, so any entry params already has for that key stays
            // as it was.
            if( StringUtil.isNotEmpty(reqValue) ){
                // Turns the string into the definition's data type before storing it under the
                // definition key.
                Object convertVal= BpmVariableDefine.getValue(varDef.getDataType(), reqValue);
                params.put(varDef.getKey(), convertVal);
            }
        }
        return params;
    }


    /**
     * Applies the same rule under the key "takBpmPermissionIgnore_". When neither an argument nor
     * a stored value exists, permissions are not ignored (false).
     */
    public static void setBpmPermissionIgnore(ActionCmd cmd,Boolean ignorePermission ) {
        if (BeanUtils.isNotEmpty(cmd.getVariable("takBpmPermissionIgnore_"))  ) {
            if( BeanUtils.isNotEmpty(ignorePermission)){
                cmd.addVariable( "takBpmPermissionIgnore_", ignorePermission);
            } else {
                ignorePermission = ConvertUtil.convertValueIfNecessary(cmd.getVariable("takBpmPermissionIgnore_"), Boolean.class);
                cmd.addVariable("takBpmPermissionIgnore_", ignorePermission);
            }
        }else{
            if(BeanUtils.isEmpty(ignorePermission)){
                // 默认不忽略权限
                ignorePermission = false;
            }
            cmd.addVariable("takBpmPermissionIgnore_", ignorePermission);
        }
    }

    /**
     * 将流程的变量转换成可供FreeMarker模板使用的变量
     *
     * @param vars
     * @param retry
     * @return
     */
    public static Map<String, Object> transferVars(Map<String, Object> vars,boolean retry) {
        // LinkedHashMap keeps the input's iteration order; null vars yields an empty map.
        Map<String, Object> result = Maps.newLinkedHashMap();
        if (vars != null) {
            Iterator<Map.Entry<String, Object>> it = vars.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                // These entries are dropped whatever retry is; the "assignee" prefix check already
                // covers keys that start with "assignee_".
                if (entry.getKey().startsWith("assignee")    //当前任务的处理人
                        || entry.getKey().startsWith("assignee_")
                        || entry.getKey().startsWith("signUsers_")
                        || entry.getKey().startsWith("processInstanceFunction")
                        || "taskCmd".equalsIgnoreCase(entry.getKey())
                        || "boMap".equalsIgnoreCase(entry.getKey())
                        || "bo_inst_".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }

                // With retry true every remaining entry is copied. With false, only the listed
                // template keys pass, matched ignoring case. For example, {sender key, foo,
                // taskCmd} keeps only the sender entry when retry is false, and both sender and
                // foo when it is true.
                if (retry) {
                    result.put(entry.getKey(), entry.getValue());
                } else {
                    if (TemplateVar.BASE_URL.getKey().equalsIgnoreCase(entry.getKey()) || TemplateVar.INST_ID.getKey().equalsIgnoreCase(entry.getKey())
                            || TemplateVar.INST_SUBJECT.getKey().equalsIgnoreCase(entry.getKey()) || TemplateVar.NODE_NAME.getKey().equalsIgnoreCase(entry.getKey())
                            || TemplateVar.CAUSE.getKey().equalsIgnoreCase(entry.getKey())      // 办理意见
                            || TemplateVar.TASK_SUBJECT.getKey().equalsIgnoreCase(entry.getKey())
                            || TemplateVar.AGENT.getKey().equalsIgnoreCase(entry.getKey())
                            || TemplateVar.TASK_ID.getKey().equalsIgnoreCase(entry.getKey())
                            || TemplateVar.SENDER.getKey().equalsIgnoreCase(entry.getKey())) {
                        result.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * 设置发起人
     *
     * @param cmd
     * @param startUser
     */
    public static void setBpmStartUser(ActionCmd cmd, String startUser) {
        // Follows the same rule as the other setters, but with no argument and no stored value it
        // stores an explicit null under "startUser" rather than leaving the key absent.
        if (BeanUtils.isNotEmpty(cmd.getVariable("startUser"))) {
            if (StringUtil.isNotBlank(startUser)) {
                cmd.addVariable("startUser", startUser);
            } else {
                startUser = ConvertUtil.convertValueIfNecessary(cmd.getVariable("startUser"), String.class);
                cmd.addVariable("startUser", startUser);
            }
        } else {
            if (StringUtil.isBlank(startUser)) {
                startUser = null;
            }
            cmd.addVariable("startUser", startUser);
        }
    }
}

/*
 * Saves admin-group application records by adding a save validator, recording the state before the
 * save, and then handing both the old and the new state to a service after the save.
 * beginOperationTransaction writes compressed JSON snapshots into the operation option variables
 * under "preDataMap", "preAdmGroupMap" and "preAdmUserIdSetMap". endOperationTransaction reads
 * them back from those same variables, so both steps must run within one operation. When a caller
 * has already supplied "preDataMap", no snapshot is taken, and the strings already present are
 * passed through unchanged. The after-save step also fills in permission-log defaults before it
 * calls the service.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 管理员组应用保存逻辑
 */
public class AdmGrpAppSaveOp
        extends AbstractOperationServicePlugIn
{
    /**
     * Used by both catch blocks to log the failure with its full stack trace before it is
     * rethrown.
     */
    private static final Log log = LogFactory.getLog(AdmGrpAppSaveOp.class);

    private Map<String, String> getOptionVariables()
    {
        /**
         * 获取option{@link OperateOption#getVariables()}的入参，如果没有值，返回空map
         */
        Map<String, String> variables = this.getOption().getVariables();
        // Callers always get a non-null map, so the later get and put calls never hit null; when
        // the option has no variables, the map returned here is a fresh empty one.
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * 添加校验逻辑
     * @param e 操作参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        super.onAddValidators(e);
        // The base validators are added first, then this save validator, which runs before either
        // transaction hook.
        e.getValidators().add(new AdmGrpAppSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
        try
        {
            super.beginOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();

            DynamicObject[] dataEntities = e.getDataEntities();
            // An empty or missing entity array leaves no snapshot variables set, and the
            // after-save step returns early for the same input.
            if (null == dataEntities || Objects.equals(0, dataEntities.length))
            {
                /**
                 * 保存操作的执行实体为空，直接返回
                 */
                return;
            }

            /**
             * 参数中没有preDataMap时，缓存操作前的数据，方便保存后对比新旧变化
             */
            String preDataMapStr = variables.get("preDataMap");
            // The snapshot is only taken when no "preDataMap" string exists yet; otherwise none of
            // the three snapshot variables are written here.
            if (StringUtils.isEmpty(preDataMapStr))
            {
                /**
                 * 操作前的管理员组应用数据
                 */
                Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
                // Only the primary keys, as strings, are used as the filter; every other filter
                // argument is null.
                GetAdmGrpAppReq req = new GetAdmGrpAppReq(mainIdSet, null, null, null, null, null);
                Map<Long, Set<AdmGrpApp>> adminGroupAppSetMap = AdmGrpAppService.getAdmGrpAppSetMap(req);
                // The map is serialized to JSON, compressed and stored as a string, since option
                // variables hold only strings.
                this.getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupAppSetMap)));

                /**
                 * 启用权限日志时，缓存操作前的管理员组信息及其用户信息
                 */
                Map<Long, AdmGroup> preAdmGroupMap = new HashMap<>(0);
                Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(0);
                // Entities that share a user group collapse to one id in the set.
                Set<Long> adminGroupIdSet = Arrays.stream(dataEntities).map(x -> x.getLong("usergroup_id")).collect(Collectors.toSet());
                // When the permission log is off, both maps stay empty but are still serialized
                // and stored below.
                if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(adminGroupIdSet))
                {
                    preAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
                    preAdmUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIdSet, true);
                }
                this.getOption().setVariableValue("preAdmGroupMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmGroupMap)));
                this.getOption().setVariableValue("preAdmUserIdSetMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmUserIdSetMap)));
            }
        } catch (Exception ex)
        {
            // Index 1 of the current thread's stack trace is this method's own frame, so its name
            // appears in the log.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            // Any failure, including a JSON error, becomes a KDBizException whose localized
            // message carries the original message.
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        try
        {
            super.endOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();

            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length))
            {
                /**
                 * 保存操作的执行实体为空，直接返回
                 */
                return;
            }

            // Ids are read from the "id" field here, while the before-save step uses getPkValue;
            // null entries in the array are skipped.
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities)
            {
                if (null != dyn)
                {
                    mainIdSet.add(dyn.getString("id"));
                }
            }

            /**
             * 权限操作日志的参数
             */
            variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
            // With no "permlog_formnum", the form number is the type name of the first entity,
            // even when the batch holds several entities.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype")) ? "admingroupperm_save" : variables.get("permlog_busitype");
            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "save" : variables.get("permlog_op");
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getSave() : variables.get("permlog_opbtn");
            String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod")) ? "kd.bos.permission.opplugin.validator.save.admingroup.AdmGrpAppSaveOp.endOperationTransaction" : variables.get("permlog_interfacemethod");
            //如果是引入操作，操作名称和操作按钮名称做调整
            String batchimport = variables.get("batchimport");
            // For an import, these values replace the operation and button names even if the
            // caller supplied "permlog_op" or "permlog_opbtn".
            if (Objects.equals("true", batchimport))
            {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
            }
            String currbizappNum = variables.get("currbizappid");
            // The "devportal" default is put back into the variables so the log request built next
            // uses the same app number.
            if (StringUtils.isEmpty(currbizappNum))
            {
                currbizappNum = "devportal";
                variables.put("currbizappid", currbizappNum);
            }
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype, defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);

            // The application snapshot stays as a compressed string and is not decoded here; the
            // request carries it as-is.
            String preDataMapStr = variables.get("preDataMap");
            Map<String, AdmGroup> preAdmGroupMap = null;
            /**
             * 旧的管理员组数据
             */
            String preAdmGroupMapStr = variables.get("preAdmGroupMap");
            if (StringUtils.isNotEmpty(preAdmGroupMapStr))
            {
                String uncompress = StrUtil.uncompress(preAdmGroupMapStr);
                // JSON object keys come back as text, so this map is keyed by String even though
                // the before-save map used Long keys.
                preAdmGroupMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<String, AdmGroup>>(){});
            }
            Map<Long, Set<Long>> preAdmUserIdSetMap = null;
            /**
             * 旧的管理员用户数据
             */
            String preAdmUserIdSetMapStr = variables.get("preAdmUserIdSetMap");
            if (StringUtils.isNotEmpty(preAdmUserIdSetMapStr))
            {
                String uncompress = StrUtil.uncompress(preAdmUserIdSetMapStr);
                // Jackson converts the text keys back to Long here through the declared
                // TypeReference.
                preAdmUserIdSetMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<Long, Set<Long>>>(){});
            }

            // The cache-clear and excess-data flags are passed as raw variable strings and may be
            // null when the caller did not set them.
            AdmGrpOperationReq afterSaveReq = PermBuilder.of(AdmGrpOperationReq::new)
                    .with(PermOperationReq::setCurAppNum, currbizappNum)
                    .with(PermOperationReq::setCurFormNum, defaultFormFlag)
                    .with(PermOperationReq::setMainIdSet, mainIdSet)
                    .with(PermOperationReq::setPermLogReq, permLogReq)
                    .with(PermOperationReq::setPreDataMapStr, preDataMapStr)
                    .with(AdmGrpOperationReq::setPreAdmGroupMap, preAdmGroupMap)
                    .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, preAdmUserIdSetMap)
                    .with(PermOperationReq::setNeedClearAllCache, variables.get("NEED_CLEARALLCACHE"))
                    .with(PermOperationReq::setDoDelExcessData, variables.get("DO_DELEXCESSDATA"))
                    .build();

            ((IPermExt) PermServiceFactory.getService("AdmGrpAppService")).afterMainEntitySave(afterSaveReq);
        } catch (Exception ex)
        {
            // The after-save failure path matches the before-save one: it logs with the method
            // name, then wraps the error in the same localized save-failed message.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }
}

/*
 * Handles deleting admin-group function-permission rows by registering a delete validator,
 * snapshotting what is about to be removed, and passing that snapshot to post-delete processing.
 * The operation's option variables are the only state shared between the two transaction hooks.
 * beginOperationTransaction stores the pre-delete rows as compressed JSON under "preDataMap". When
 * permission logging is on, it also stores those rows' admin groups and group user ids.
 * endOperationTransaction reads these back, builds a permission-log request from the permlog_*
 * variables or defaults, and hands everything to the "AdmGrpFunpermService" extension's afterDel,
 * so the begin hook must run first in the same operation.
 */
package kd.bos.permission.opplugin.validator.del.admingroup;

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
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class AdmGrpFunpermDelOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AdmGrpFunpermDelOp.class);
    private static final String[] PERM_IGNOREREFENTITYIDS            = { "perm_admingroupfunperm" }; //引用检测时忽略引用实体ID

    /**
     * 获取操作选项中的变量
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        // Never returns null, so callers can get and put without checks. When the option has no
        // variables, the fresh map is not attached to it, so puts into it are seen only by the
        // code holding that map.
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The configured entity ids are turned into a set by FormHelper and stored comma-joined,
        // so the reference check reads them from the option rather than from this class.
        Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
        getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet)); //引用检测时忽略引用实体ID

        e.getValidators().add(new AdmGrpFunpermDelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();

            DynamicObject[] dataEntities = e.getDataEntities();
            // An empty batch skips the snapshot, so none of the pre* variables are written.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            String preDataMapStr = variables.get("preDataMap");
            // If "preDataMap" is already present, no new snapshot is taken and the existing value
            // flows through unchanged to endOperationTransaction.
            if(StringUtils.isEmpty(preDataMapStr)) {
                //序列化原来的数据
                Set<String> mainIdSet = Arrays.stream(dataEntities)
                        .map(x -> String.valueOf(x.getPkValue()))
                        .collect(Collectors.toSet());
                // Only the row-id set is filled in; the other eight request criteria are passed as
                // null.
                GetAdmGrpFunpermReq req = new GetAdmGrpFunpermReq(mainIdSet , null, null, null, null, null, null, null, null);
                Map<Long, Set<AdmGrpFunperm>> adminGroupFunpermSetMap = AdmGrpFunpermService.getAdmGrpFunpermSetMap(req); // 查询原来的分组授权信息
                // Compressed so the nested map can travel as a single string option variable.
                // endOperationTransaction forwards it still compressed.
                getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupFunpermSetMap)));

                // Defaults to empty maps so both variables are always written (as compressed "{}")
                // even when logging is off or no group was found.
                Map<Long, AdmGroup> preAdmGroupMap = new HashMap<>(0); // 要删除的分组授权of管理员组
                Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(0); // 原来管理员组对应的用户
                Set<Long> adminGroupIdSet = adminGroupFunpermSetMap.keySet();
                // Group details and user ids are fetched only for logging, and only when at least
                // one admin group appears in the snapshot.
                if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(adminGroupIdSet)) {
                    preAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
                    preAdmUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIdSet, true);
                }
                getOption().setVariableValue("preAdmGroupMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmGroupMap)));
                getOption().setVariableValue("preAdmUserIdSetMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmUserIdSetMap)));
            }
        } catch (Exception ex) {
            // Stack-trace index 1 is the currently running method, so the log names
            // "beginOperationTransaction". Any failure is rethrown as a KDBizException carrying
            // the cause's message.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);

            Map<String, String> variables = getOptionVariables();
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            // Ids are read from each entity's "id" field as strings, and null entries in the array
            // are skipped.
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if(null != dyn) {
                    mainIdSet.add(dyn.getString("id"));
                }
            }

            // 生成权限日志请求参数PermLogReq
            variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
            // Each permlog_* variable overrides its default. For example, with none set the log
            // uses the first entity's type name, busitype "admingroupperm_save", op "delete" and
            // the delete button constant.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype")) ? "admingroupperm_save" : variables.get("permlog_busitype");
            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "delete" : variables.get("permlog_op");
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getDel() : variables.get("permlog_opbtn");
            String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get(
                "permlog_interfacemethod")) ? "kd.bos.permission.opplugin.validator.del.admingroup.AdminGroupFunpermDelOp.endOperationTransaction" : variables.get(
                "permlog_interfacemethod");
            String batchimport = variables.get("batchimport");
            // Applied after the defaults and overrides, so an exact "true" in batchimport replaces
            // the op and button even when permlog_op or permlog_opbtn was supplied.
            if(Objects.equals("true", batchimport)) {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
            }

            // 操作日志用到的字段
            String currbizappNum = variables.get("currbizappid");
            if(StringUtils.isEmpty(currbizappNum)) {
                // 默认用 devportal
                currbizappNum = "devportal";
                // Written back into the variables so that wrapOperPermLogReq, which receives this
                // map, sees the same app number as the after-delete request.
                variables.put("currbizappid", currbizappNum);
            }
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype,
                defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);
            // Passed on compressed, unlike the two maps below, which are uncompressed and
            // deserialized here.
            String preDataMapStr = variables.get("preDataMap");
            // Stays null when the begin hook did not store the variable, and null is then passed
            // to the request as is.
            Map<String, AdmGroup> preAdmGroupMap = null;
            String preAdmGroupMapStr = variables.get("preAdmGroupMap");
            if (StringUtils.isNotEmpty(preAdmGroupMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmGroupMapStr);
                preAdmGroupMap = new ObjectMapper().readValue(uncompress,
                    new TypeReference<Map<String, AdmGroup>>(){});
            }
            Map<Long, Set<Long>> preAdmUserIdSetMap = null;
            String preAdmUserIdSetMapStr = variables.get("preAdmUserIdSetMap");
            if (StringUtils.isNotEmpty(preAdmUserIdSetMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmUserIdSetMapStr);
                preAdmUserIdSetMap = new ObjectMapper().readValue(uncompress,
                    new TypeReference<Map<Long, Set<Long>>>(){});
            }

            // 执行删除后处理
            AdmGrpOperationReq afterDelReq = PermBuilder.of(AdmGrpOperationReq::new)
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
            // The post-delete handler is looked up by service name. NEED_CLEARALLCACHE and
            // DO_DELEXCESSDATA are forwarded as raw strings, or null when unset.
            IPermExt permExt = PermServiceFactory.getService("AdmGrpFunpermService");
            permExt.afterDel(afterDelReq);
        } catch (Exception ex) {
            // Same handling as in the begin hook: the error is logged under
            // "endOperationTransaction" and rethrown as a KDBizException.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }

}

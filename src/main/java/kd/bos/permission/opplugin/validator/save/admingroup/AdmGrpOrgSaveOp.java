/*
 * Saves the links between admin groups and organizations and records what they were before the
 * save. A validator is registered before the save runs. beginOperationTransaction stores a
 * snapshot of the existing relations, group info and group user ids in the operation's option
 * variables as compressed JSON. endOperationTransaction reads those variables back, adds log
 * settings, and hands everything to the service's afterMainEntitySave. The option variables are
 * the only state the two hooks share, so the begin hook must run first for the snapshots to exist.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 说明：管理员组和组织关系的数据保存处理
 */
public class AdmGrpOrgSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AdmGrpOrgSaveOp.class);

    /**
     * Falls back to a new local map when the option has none, so entries put into that substitute
     * are seen only by the caller that holds it.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added to the framework's list and runs before the transaction hooks.
        e.getValidators().add(new AdmGrpOrgSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            Map<String, String> variables = this.getOptionVariables();

            DynamicObject[] dataEntities = e.getDataEntities();
            // A null or empty batch stores no snapshot, so the end hook later finds no pre-save
            // data.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            String preDataMapStr = variables.get("preDataMap");
            // A preDataMap set by the caller is kept as is, and returning here also skips
            // capturing preAdmGroupMap and preAdmUserIdSetMap.
            if (!StringUtils.isEmpty(preDataMapStr)) {
                return;
            }

            // Primary keys are turned into strings and collected into a set, so duplicate entities
            // add one key.
            Set<String> mainIdSet = Arrays.stream(dataEntities).map(x ->
                            String.valueOf(x.getPkValue())
                    )
                    .collect(Collectors.toSet());

            // Only the main id set is used as a filter, and every other criterion is left null.
            GetAdmGrpOrgReq req = new GetAdmGrpOrgReq(mainIdSet, null, null, null, null, null);
            Map<Long, Set<AdmGrpOrg>> adminGroupOrgSetMap = AdmGrpOrgService.getAdmGrpOrgSetMap(req);
            // The snapshot is written before the save changes the rows, so it holds the pre-save
            // relations, compressed because variables hold strings.
            this.getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupOrgSetMap)));

            Map<Long, AdmGroup> preAdmGroupMap = new HashMap<>(0);
            Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(0);
            Set<Long> adminGroupIdSet = Arrays.stream(dataEntities)
                    .map(x -> x.getLong("usergroup_id"))
                    .collect(Collectors.toSet());
            // When perm logging is off or no group ids were found, the empty maps are still
            // serialized and stored, so the end hook receives "{}" rather than nothing.
            if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(adminGroupIdSet)) {
                preAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
                preAdmUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIdSet, true);
            }

            this.getOption().setVariableValue("preAdmGroupMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmGroupMap)));
            this.getOption().setVariableValue("preAdmUserIdSetMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmUserIdSetMap)));
        } catch (Exception ex) {
            // Index 1 of the stack trace is the current method, because index 0 is getStackTrace
            // itself; the exception is then rethrown as a business error with a localized "save
            // failed" message, which aborts the operation.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s","RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);
            Map<String, String> variables = this.getOptionVariables();

            // No work is done for an empty batch, so no log request is made and nothing is passed
            // to the service.
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            // 用于后续清缓存使用
            Set<String> mainIdSet = new HashSet<>(8);
            // Null entities are skipped, and ids are read as strings to match the set used for
            // clearing caches.
            for (DynamicObject dyn : dataEntities) {
                if (null != dyn) {
                    mainIdSet.add(dyn.getString("id"));
                }
            }

            // 记录日志
            variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
            // Each log setting takes the caller's variable when it is non-empty and otherwise a
            // default; the form flag defaults to the first entity's type name, for example the
            // name of the saved entity type.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype")) ? "admingroupperm_save" : variables.get("permlog_busitype");
            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "save" : variables.get("permlog_op");
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getSave() : variables.get("permlog_opbtn");
            String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod")) ? AdmGrpOrgSaveOp.class.getName() + ".endOperationTransaction" : variables.get("permlog_interfacemethod");

            String batchimport = variables.get("batchimport");
            // Only the exact string "true" marks a batch import, and it replaces the operation and
            // button even when the caller supplied permlog_op or permlog_opbtn.
            if (Objects.equals("true", batchimport)) {
                defaultOp = "importdata"; // 批量导入标识
                defaultOpbtn = ConstantsHelper.getImportData();
            }

            String currbizappNum = variables.get("currbizappid");
            // The fallback app number is also written back into variables so the log request built
            // next sees it.
            if (StringUtils.isEmpty(currbizappNum)) {
                currbizappNum = "devportal";
                variables.put("currbizappid", currbizappNum);
            }

            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype, defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);

            // The relation snapshot is passed on still compressed, and it stays null when the
            // begin hook stored none.
            String preDataMapStr = variables.get("preDataMap");
            Map<String, AdmGroup> preAdmGroupMap = null;
            String preAdmGroupMapStr = variables.get("preAdmGroupMap");
            if (StringUtils.isNotEmpty(preAdmGroupMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmGroupMapStr);
                // JSON object keys are strings, so group ids written as Long keys are read back as
                // String keys here.
                preAdmGroupMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<String, AdmGroup>>() {});
            }
            Map<Long, Set<Long>> preAdmUserIdSetMap = null;
            String preAdmUserIdSetMapStr = variables.get("preAdmUserIdSetMap");
            if (StringUtils.isNotEmpty(preAdmUserIdSetMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmUserIdSetMapStr);
                // Jackson turns the string keys back into Long, so this map keeps the same key
                // type it was written with.
                preAdmUserIdSetMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<Long, Set<Long>>>() {});
            }

            // 清缓存配置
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

            ((IPermExt) PermServiceFactory.getService("AdmGrpOrgService")).afterMainEntitySave(afterSaveReq);
        } catch (Exception ex) {
            // Failures here are also rethrown as the localized save error, so a failed cache clear
            // or log step fails the whole save.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s","RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }

}

/*
 * Handles the delete of admin group org records around the operation's transaction. It registers
 * AdmGrpOrgDelValidator, takes a before-image when the transaction begins, and after the delete
 * passes that image to the AdmGrpOrgService extension's afterDel. beginOperationTransaction writes
 * compressed JSON snapshots into the option variables preDataMap, preAdmGroupMap and
 * preAdmUserIdSetMap. endOperationTransaction reads them back from the same variables, so the
 * begin step must run first in the same operation. Both transaction steps log any exception and
 * rethrow it as a KDBizException that carries the original message.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 管理员组-受理范围删除操作插件
 */
public class AdmGrpOrgDelOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(AdmGrpOrgDelOp.class);

    /**
     * Returns the option's variable map, or a new empty HashMap when the option has none, so
     * callers never get null; in that fallback case anything put into the map stays local and is
     * not stored on the option.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * Entity numbers passed to FormHelper.getIgnoreRefEntNumSet; the resulting set is published as
     * the ignorerefentityids option variable.
     */
    private static final String[] PERM_IGNOREREFENTITYIDS = {"perm_admingrouporg"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
        // Joins the set with commas, e.g. {"x","y"} becomes "x,y", in the set's iteration order.
        getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
        e.getValidators().add(new AdmGrpOrgDelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();
            DynamicObject[] dataEntities = e.getDataEntities();
            // With no rows there is nothing to snapshot, and the option variables are left
            // untouched.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            String preDataMapStr = variables.get("preDataMap");
            // The snapshot is taken only when preDataMap is absent or empty; if a caller already
            // supplied it, none of the three snapshot variables is rewritten here.
            if (StringUtils.isEmpty(preDataMapStr)) {
                // Primary keys become strings, so a null key becomes "null"; the set collapses
                // duplicates.
                Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue()))
                        .collect(Collectors.toSet());
                GetAdmGrpOrgReq req = new GetAdmGrpOrgReq(mainIdSet, null, null, null, null, null);
                // The keys of the returned map are used below as admin group ids; the whole map is
                // serialized to JSON and compressed into preDataMap.
                Map<Long, Set<AdmGrpOrg>> adminGroupOrgSetMap = AdmGrpOrgService.getAdmGrpOrgSetMap(req);
                getOption().setVariableValue("preDataMap",
                        StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupOrgSetMap)));
                // Empty maps are the defaults, so both variables below are always written, even
                // when perm logging is off or no group was found.
                Map<Long, AdmGroup> preAdmGroupMap = new HashMap<>(0);
                Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(0);
                Set<Long> adminGroupIdSet = adminGroupOrgSetMap.keySet();
                // Group info and group user ids are looked up only when perm logging is enabled
                // and at least one group id exists.
                if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(adminGroupIdSet)) {
                    preAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
                    preAdmUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIdSet, true);
                }
                getOption().setVariableValue("preAdmGroupMap",
                        StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmGroupMap)));
                getOption().setVariableValue("preAdmUserIdSetMap",
                        StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmUserIdSetMap)));
            }
        } catch (Exception ex) {
            // Index 1 of the current thread's stack trace is this method's frame, so the log names
            // the class and the method that failed.
            log.error("{}.{} error.", this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            // Any failure, including JSON or compression errors, becomes a KDBizException whose
            // text embeds the original message.
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0",
                    "bos-permission-opplugin"), ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();
            DynamicObject[] dataEntities = e.getDataEntities();
            // Missing or empty rows end the method before any log request or afterDel call is
            // built.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            // Ids are read from each row's id field; null rows are skipped and duplicates
            // collapse.
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null != dyn) {
                    mainIdSet.add(dyn.getString("id"));
                }
            }
            // ENTSAVE_PERMLOG defaults to "1" when unset; a value supplied by the caller is kept.
            variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG"))
                    ? "1" : variables.get("ENTSAVE_PERMLOG"));
            // Each permlog_* variable overrides its default. Otherwise the form number comes from
            // the first row's entity type name, the business type is admingroupperm_save and the
            // op is delete.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum"))
                    ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype"))
                    ? "admingroupperm_save" : variables.get("permlog_busitype");
            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op"))
                    ? "delete" : variables.get("permlog_op");

            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn"))
                    ? ConstantsHelper.getDel() : variables.get("permlog_opbtn");
            String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod"))
                    ? "kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpOrgDelOp.endOperationTransaction" : variables.get("permlog_interfacemethod");
            String batchimport = variables.get("batchimport");
            // A batch import switches op and button to the import values, even when permlog_op or
            // permlog_opbtn were supplied.
            if (Objects.equals("true", batchimport)) {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
            }
            String currbizappNum = variables.get("currbizappid");
            // A missing current app id falls back to devportal and is written back into the
            // variables, so the log request built next sees it.
            if (StringUtils.isEmpty(currbizappNum)) {
                currbizappNum = "devportal";
                variables.put("currbizappid", currbizappNum);
            }
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype, defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);
            // preDataMap is passed on still compressed; the other two snapshots are uncompressed
            // and parsed here.
            String preDataMapStr = variables.get("preDataMap");
            Map<String, AdmGroup> preAdmGroupMap = null;
            String preAdmGroupMapStr = variables.get("preAdmGroupMap");
            if (StringUtils.isNotEmpty(preAdmGroupMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmGroupMapStr);
                // JSON object keys are strings, so the map written with Long keys in
                // beginOperationTransaction is read back with String keys; an empty variable
                // leaves the map null.
                preAdmGroupMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<String, AdmGroup>>() {
                });
            }
            Map<Long, Set<Long>> preAdmUserIdSetMap = null;
            String preAdmUserIdSetMapStr = variables.get("preAdmUserIdSetMap");
            if (StringUtils.isNotEmpty(preAdmUserIdSetMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmUserIdSetMapStr);
                // Jackson converts the string keys back to Long for this map; an empty variable
                // leaves it null.
                preAdmUserIdSetMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<Long, Set<Long>>>() {
                });
            }
            // Bundles app, form, deleted ids, log request and both parsed snapshots, plus the raw
            // NEED_CLEARALLCACHE and DO_DELEXCESSDATA variables, into one request for the
            // service's afterDel.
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
            ((IPermExt) PermServiceFactory.getService("AdmGrpOrgService")).afterDel(afterDelReq);
        } catch (Exception ex) {
            // Logs and rethrows the same way as the begin step, so a failure after the delete also
            // surfaces as a KDBizException.
            log.error("{}.{} error.", this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0",
                    "bos-permission-opplugin"), ex.getMessage()));
        }
    }
}

/*
 * Saves admin groups and hands the permission changes that come with the save to the admin-group
 * service. Each hook does nothing unless PermCommonUtil.permEnableEntityOperservice accepts the
 * option variables. onAddValidators registers AdmGrpSaveValidator. beginOperationTransaction
 * stores a compressed JSON snapshot of the groups under the option variable "preDataMap".
 * endOperationTransaction reads the caller's JSON "will delete / will add" maps, which are keyed
 * by group number, and re-keys them by group id. It then adds log defaults and that snapshot to
 * one AdmGrpOperationReq, and passes it to the service registered as "AdminGroupService". The
 * option variables are the only state shared between the two transaction hooks.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.util.StringUtils;

/**
 * 管理组表单保存操作
 */
public class AdmGrpSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AdmGrpSaveOp.class);

    /**
     * Returns the operation option's variable map, or a new empty map when the option has none. In
     * that case the entries later put by endOperationTransaction stay in this local map and never
     * reach the option.
     */
    private Map<String, String> getOptionVariables(){
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added only after the parent's validators and only when the operation
        // service switch is on, so a disabled switch leaves just the parent's checks.
        super.onAddValidators(e);

        Map<String, String> variables = getOptionVariables();
        if(!PermCommonUtil.permEnableEntityOperservice(variables)) {
            return;
        }

        e.getValidators().add(new AdmGrpSaveValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any exception in this try block is logged and rethrown as a KDBizException. This
        // includes a JSON write error or a primary key that is not a Long.
        try {
            super.beginOperationTransaction(e);

            Map<String, String> variables = getOptionVariables();
            if(!PermCommonUtil.permEnableEntityOperservice(variables)) {
                return;
            }

            DynamicObject[] dataEntities = e.getDataEntities();
            // With no entities there is nothing to snapshot, and "preDataMap" is left as the
            // caller set it.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            // A "preDataMap" already supplied by the caller takes precedence. The groups are
            // loaded and serialized only when the variable is null or empty.
            String preDataMapStr = variables.get("preDataMap");
            if(StringUtils.isEmpty(preDataMapStr)) {
                // Primary keys are cast to Long. A key of any other type throws
                // ClassCastException, which the catch below turns into a save failure.
                Set<Long> mainIdSet = Arrays.stream(dataEntities).map(x -> (Long) x.getPkValue()).collect(Collectors.toSet());
                GetAdmGrpReq getAdmGrpReq = new GetAdmGrpReq(mainIdSet, true, true, true);

                Map<Long, AdmGrp> admGrpMap = AdminGroupService.getAdmGrpMap(getAdmGrpReq);
                // The map of id to AdmGrp is written as JSON, compressed with StrUtil, and stored
                // back on the option. endOperationTransaction reads this string and forwards it
                // unchanged as the pre-save data.
                getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(admGrpMap)));
            }
        } catch (Exception ex) {
            // In this logging call, index 1 of the current thread's stack trace names the running
            // method. For example, the log line reads "AdmGrpSaveOp.beginOperationTransaction
            // error.", and ex is passed after the two placeholder arguments.
            log.error("{}.{} error.", this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[1].getMethodName(), ex);

            // The localized "save failed: %1$s" text is filled with the cause's message, so the
            // user sees the underlying error text. The original exception appears only in the log.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        // Runs after the entities are saved. It repeats the switch and empty-input guards from
        // beginOperationTransaction, so both phases skip the same cases.
        try {
            super.endOperationTransaction(e);

            Map<String, String> variables = getOptionVariables();
            if(!PermCommonUtil.permEnableEntityOperservice(variables)) {
                return;
            }

            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            // Ten output maps, a delete map and an add map for each of five kinds of grant.
            // getWillData fills them keyed by group id, not by the number used in the incoming
            // JSON.
            Map<String, Set<AdmGrpFunperm>> willDelFunpermMap = new HashMap<>(8);
            Map<String, Set<AdmGrpFunperm>> willAddFunpermMap = new HashMap<>(8);

            Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap = new HashMap<>(8);
            Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap = new HashMap<>(8);

            Map<String, Set<AdmGrpOrg>> willDelOrgMap = new HashMap<>(8);
            Map<String, Set<AdmGrpOrg>> willAddOrgMap = new HashMap<>(8);

            Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap = new HashMap<>(8);
            Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap = new HashMap<>(8);

            Map<String, Set<AdmGrpApp>> willDelAppMap = new HashMap<>(8);
            Map<String, Set<AdmGrpApp>> willAddAppMap = new HashMap<>(8);

            // mainId: id
            Set<String> mainIdSet = new HashSet<>(8);

            // Besides filling the maps, getWillData collects every non-null entity id into
            // mainIdSet. A malformed JSON variable throws here and aborts the save.
            getWillData(variables, dataEntities, willDelFunpermMap, willAddFunpermMap, willDelBizUnitMap, willAddBizUnitMap, willDelOrgMap,
                    willAddOrgMap, willDelOrgAddUserMap, willAddOrgAddUserMap, willDelAppMap, willAddAppMap, mainIdSet);

            // 是否需要入业务日志
            variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));

            // Each permlog_* variable overrides its default only when non-empty. The form flag
            // falls back to the entity type name of the first entity, so a mixed batch is logged
            // under that one type.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype")) ? "admingroup_modify" : variables.get("permlog_busitype");

            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "save" : variables.get("permlog_op");
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getSave() : variables.get("permlog_opbtn");

            String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod")) ? "AdmGrpSaveOp.endOperationTransaction" : variables.get("permlog_interfacemethod");

            // Only the exact string "true" counts. It replaces op and opbtn with the import values
            // even when permlog_op or permlog_opbtn were supplied, while the other log fields keep
            // their overrides.
            String batchimport = variables.get("batchimport");
            // 批量导入
            if (Objects.equals("true", batchimport)) {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
            }

            // A missing app id defaults to "devportal". The value is written back into variables
            // before the log request is wrapped, and it is also set as the current app number.
            String currbizappNum = variables.get("currbizappid");
            if (StringUtils.isEmpty(currbizappNum)) {
                currbizappNum = "devportal";
                variables.put("currbizappid", currbizappNum);
            }

            // Built after ENTSAVE_PERMLOG and currbizappid were put into variables, so the map
            // passed here already holds those defaults.
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype, defaultOp, defaultOpbtn,
                    defaultPermlogInterfacemethod);

            // Either the snapshot stored in beginOperationTransaction or the caller's own value.
            // It can be null if neither phase set it.
            String preDataMapStr = variables.get("preDataMap");

            // The three flags at the end are passed as raw variable strings and may be null when
            // the caller did not set them.
            AdmGrpOperationReq afterSaveReq = PermBuilder.of(AdmGrpOperationReq::new)
                    .with(PermOperationReq::setCurAppNum, currbizappNum)
                    .with(PermOperationReq::setCurFormNum, defaultFormFlag)

                    .with(PermOperationReq::setMainIdSet, mainIdSet)
                    .with(PermOperationReq::setPermLogReq, permLogReq)
                    .with(PermOperationReq::setPreDataMapStr, preDataMapStr)

                    .with(AdmGrpOperationReq::setWillDelFunpermMap, willDelFunpermMap)
                    .with(AdmGrpOperationReq::setWillAddFunpermMap, willAddFunpermMap)

                    .with(AdmGrpOperationReq::setWillDelBizUnitMap, willDelBizUnitMap)
                    .with(AdmGrpOperationReq::setWillAddBizUnitMap, willAddBizUnitMap)

                    .with(AdmGrpOperationReq::setWillDelOrgMap, willDelOrgMap)
                    .with(AdmGrpOperationReq::setWillAddOrgMap, willAddOrgMap)

                    .with(AdmGrpOperationReq::setWillDelOrgAddUserMap, willDelOrgAddUserMap)
                    .with(AdmGrpOperationReq::setWillAddOrgAddUserMap, willAddOrgAddUserMap)

                    .with(AdmGrpOperationReq::setWillDelAppMap, willDelAppMap)
                    .with(AdmGrpOperationReq::setWillAddAppMap, willAddAppMap)

                    .with(PermOperationReq::setNeedClearAllCache, variables.get("NEED_CLEARALLCACHE"))
                    .with(PermOperationReq::setDoDelExcessData, variables.get("DO_DELEXCESSDATA"))
                    .with(PermOperationReq::setAlreadyCheckBusiParam, variables.get("ALREADY_CHECKBUSIPARAM"))

                    .build();
            // The service is looked up by name on every call. All work after the save, including
            // use of the log request, happens inside afterMainEntitySave.
            IPermExt adminGroupService = PermServiceFactory.getService("AdminGroupService");
            adminGroupService.afterMainEntitySave(afterSaveReq);
        } catch (Exception ex) {
            // Mirrors the begin phase. A failure in the service call or in request building
            // surfaces as the same localized save-failed KDBizException.
            log.error("{}.{} error.", this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[1].getMethodName(), ex);

            throw new KDBizException(String.format(
                    ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * Decodes up to ten JSON maps from variables, each keyed by group number with a set of grant
     * objects as value. It then merges, for each non-null entity, the sets for its number into the
     * output maps under the entity's id string. For example, with willAddAppMap = {"G01":[a1,a2]}
     * and entities (id "1001", number "G01") and (id "1002", number "G02"), the result is
     * willAddAppMap {"1001":{a1,a2}, "1002":{}}. JSON entries for numbers not among the entities
     * are dropped.
     */
    private static void getWillData(Map<String, String> variables, DynamicObject[] dataEntities, Map<String, Set<AdmGrpFunperm>> willDelFunpermMap,
                                    Map<String, Set<AdmGrpFunperm>> willAddFunpermMap, Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap,
                                    Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap, Map<String, Set<AdmGrpOrg>> willDelOrgMap,
                                    Map<String, Set<AdmGrpOrg>> willAddOrgMap, Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap,
                                    Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap, Map<String, Set<AdmGrpApp>> willDelAppMap,
                                    Map<String, Set<AdmGrpApp>> willAddAppMap, Set<String> mainIdSet) throws JsonProcessingException {
        // Each map stays empty when its variable is null or empty. Otherwise Jackson reads it as a
        // HashMap of String to Set, and invalid JSON throws JsonProcessingException out of this
        // method.
        Map<String, Set<AdmGrpFunperm>> willDelFunpermMap_ = new HashMap<>(8);
        Map<String, Set<AdmGrpFunperm>> willAddFunpermMap_ = new HashMap<>(8);

        String willDelFunpermMapStr = variables.get("willDelFunpermMap");
        if(StringUtils.isNotEmpty(willDelFunpermMapStr)) {
            willDelFunpermMap_ = new ObjectMapper().readValue(willDelFunpermMapStr, new TypeReference<HashMap<String, Set<AdmGrpFunperm>>>() {});
        }
        String willAddFunpermMapStr = variables.get("willAddFunpermMap");
        if(StringUtils.isNotEmpty(willAddFunpermMapStr)) {
            willAddFunpermMap_ = new ObjectMapper().readValue(willAddFunpermMapStr, new TypeReference<HashMap<String, Set<AdmGrpFunperm>>>() {});
        }

        Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap_ = new HashMap<>(8);
        Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap_ = new HashMap<>(8);

        String willDelBizUnitMapStr = variables.get("willDelBizUnitMap");
        if(StringUtils.isNotEmpty(willDelBizUnitMapStr)) {
            willDelBizUnitMap_ = new ObjectMapper().readValue(willDelBizUnitMapStr, new TypeReference<HashMap<String, Set<AdmGrpBizUnit>>>() {});
        }
        String willAddBizUnitMapStr = variables.get("willAddBizUnitMap");
        if(StringUtils.isNotEmpty(willAddBizUnitMapStr)) {
            willAddBizUnitMap_ = new ObjectMapper().readValue(willAddBizUnitMapStr, new TypeReference<HashMap<String, Set<AdmGrpBizUnit>>>() {});
        }

        Map<String, Set<AdmGrpOrg>> willDelOrgMap_ = new HashMap<>(8);
        Map<String, Set<AdmGrpOrg>> willAddOrgMap_ = new HashMap<>(8);

        String willDelOrgMapStr = variables.get("willDelOrgMap");
        if(StringUtils.isNotEmpty(willDelOrgMapStr)) {
            willDelOrgMap_ = new ObjectMapper().readValue(willDelOrgMapStr, new TypeReference<HashMap<String, Set<AdmGrpOrg>>>() {});
        }
        String willAddOrgMapStr = variables.get("willAddOrgMap");
        if(StringUtils.isNotEmpty(willAddOrgMapStr)) {
            willAddOrgMap_ = new ObjectMapper().readValue(willAddOrgMapStr, new TypeReference<HashMap<String, Set<AdmGrpOrg>>>() {});
        }

        Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap_ = new HashMap<>(8);
        Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap_ = new HashMap<>(8);

        String willDelOrgAddUserMapStr = variables.get("willDelOrgAddUserMap");
        if(StringUtils.isNotEmpty(willDelOrgAddUserMapStr)) {
            willDelOrgAddUserMap_ = new ObjectMapper().readValue(willDelOrgAddUserMapStr, new TypeReference<HashMap<String, Set<AdmGrpOrgAddUser>>>() {});
        }
        String willAddOrgAddUserMapStr = variables.get("willAddOrgAddUserMap");
        if(StringUtils.isNotEmpty(willAddOrgAddUserMapStr)) {
            willAddOrgAddUserMap_ = new ObjectMapper().readValue(willAddOrgAddUserMapStr, new TypeReference<HashMap<String, Set<AdmGrpOrgAddUser>>>() {});
        }

        Map<String, Set<AdmGrpApp>> willDelAppMap_ = new HashMap<>(8);
        Map<String, Set<AdmGrpApp>> willAddAppMap_ = new HashMap<>(8);

        String willDelAppMapStr = variables.get("willDelAppMap");
        if(StringUtils.isNotEmpty(willDelAppMapStr)) {
            willDelAppMap_ = new ObjectMapper().readValue(willDelAppMapStr, new TypeReference<HashMap<String, Set<AdmGrpApp>>>() {});
        }
        String willAddAppMapStr = variables.get("willAddAppMap");
        if(StringUtils.isNotEmpty(willAddAppMapStr)) {
            willAddAppMap_ = new ObjectMapper().readValue(willAddAppMapStr, new TypeReference<HashMap<String, Set<AdmGrpApp>>>() {});
        }

        // Null entries in the array are skipped, so they add nothing to mainIdSet or to any map.
        for (DynamicObject dyn : dataEntities) {
            if (null != dyn) {
                // The id is read as a string for the map keys and mainIdSet. The begin phase
                // instead collects the primary key as a Long.
                String mainId = dyn.getString("id");

                mainIdSet.add(mainId);
                String number = dyn.getString("number");

                // A number with no entry yields an empty set. computeIfAbsent then still creates
                // the id key, so every saved group appears in every output map.
                Set<AdmGrpFunperm> delAdmGrpFunperms = null == willDelFunpermMap_.get(number) ? new HashSet<>(0) : willDelFunpermMap_.get(number);
                // addAll merges rather than replaces. If two entities share an id, their sets are
                // combined, and entities sharing a number receive the same sets.
                willDelFunpermMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(delAdmGrpFunperms);

                Set<AdmGrpFunperm> addAdmGrpFunperms = null == willAddFunpermMap_.get(number) ? new HashSet<>(0) : willAddFunpermMap_.get(number);
                willAddFunpermMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(addAdmGrpFunperms);

                Set<AdmGrpBizUnit> delAdmGrpBizUnits = null == willDelBizUnitMap_.get(number) ? new HashSet<>(0) : willDelBizUnitMap_.get(number);
                willDelBizUnitMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(delAdmGrpBizUnits);

                Set<AdmGrpBizUnit> addAdmGrpBizUnits = null == willAddBizUnitMap_.get(number) ? new HashSet<>(0) : willAddBizUnitMap_.get(number);
                willAddBizUnitMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(addAdmGrpBizUnits);

                Set<AdmGrpOrg> delAdmGrpOrgs = null == willDelOrgMap_.get(number) ? new HashSet<>(0) : willDelOrgMap_.get(number);
                willDelOrgMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(delAdmGrpOrgs);

                Set<AdmGrpOrg> addAdmGrpOrgs = null == willAddOrgMap_.get(number) ? new HashSet<>(0) : willAddOrgMap_.get(number);
                willAddOrgMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(addAdmGrpOrgs);

                Set<AdmGrpOrgAddUser> delAdmGrpOrgAddUsers = null == willDelOrgAddUserMap_.get(number) ? new HashSet<>(0) : willDelOrgAddUserMap_.get(number);
                willDelOrgAddUserMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(delAdmGrpOrgAddUsers);

                Set<AdmGrpOrgAddUser> addAdmGrpOrgAddUsers = null == willAddOrgAddUserMap_.get(number) ? new HashSet<>(0) : willAddOrgAddUserMap_.get(number);
                willAddOrgAddUserMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(addAdmGrpOrgAddUsers);

                Set<AdmGrpApp> delAdmGrpApps = null == willDelAppMap_.get(number) ? new HashSet<>(0) : willDelAppMap_.get(number);
                willDelAppMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(delAdmGrpApps);

                Set<AdmGrpApp> addAdmGrpApps = null == willAddAppMap_.get(number) ? new HashSet<>(0) : willAddAppMap_.get(number);
                // The same pattern applies to all five grant kinds, so the ten output maps end up
                // with identical key sets.
                willAddAppMap.computeIfAbsent(mainId, k -> new HashSet<>(0)).addAll(addAdmGrpApps);
            }
        }
    }
}

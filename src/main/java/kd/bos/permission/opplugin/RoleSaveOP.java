/*
 * Wraps a role save in two transaction hooks. Before the transaction it records the roles' current
 * permission image in the option variable "preDataMap" as compressed JSON. At the end it collects
 * the pending permission changes and passes them to the role service in one ComRoleAfterSaveReq.
 * Those changes arrive as JSON strings in the operation option variables, and any missing key
 * becomes an empty collection. Function-permission rows and assigned admin-group rows read from
 * each saved role object are merged in. The option variables are the only state shared by the
 * hooks, so the begin hook runs first and the end hook reads what it stored.
 */
package kd.bos.permission.opplugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsUseScope;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.aftersave.ComRoleAfterSaveReq;
import kd.bos.permission.service.ComRoleService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 角色保存 后
 */
public class RoleSaveOP extends AbstractOperationServicePlugIn {
    /**
     * Shared logger; each hook logs the failure here before it rethrows or swallows it.
     */
    private static final Log log = LogFactory.getLog(RoleSaveOP.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the validators registered by the base class and appends one more, so the base list
        // is not replaced.
        super.onAddValidators(e);
        e.getValidators().add(new AdminCanModifyComRoleValidator());
    }

    /**
     * 获取option中 variables变量
     */
    private Map<String, String> getOptionVariables() {
        // When the option has no variable map, a fresh empty map is returned. It is not stored
        // back into the option, so anything put into it is lost; only setVariableValue writes to
        // the option.
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * 操作前 如果有需要最新数据做处理 则可以在此处进行提前复制
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any failure in here, including JSON serialization, is logged and rethrown as a localized
        // KDBizException, which aborts the save.
        try {
            super.beginOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            // An empty or missing batch returns early, so no snapshot is taken and the end hook
            // later sees no "preDataMap" unless the caller supplied one.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            Map<String, String> variables = getOptionVariables();
            String preDataMapStr = variables.get("preDataMap");
            // A snapshot already set by the caller is kept as is. This lets an earlier step record
            // the state before it changed anything itself.
            if (StringUtils.isEmpty(preDataMapStr)) {
                // Primary keys are turned into strings and put in a set, so a role that appears
                // twice in the batch is looked up once.
                Set<String> roleIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
                // The snapshot is taken inside beginOperationTransaction, before the transaction
                // writes anything, so it holds the values from before the save. The two boolean
                // flags are passed through unchanged.
                Map<String, Object> preDataMap = PermRoleLogHelper.commRoleEventImage(roleIdSet, false, true);
                // The map is written to JSON with Jackson and then compressed. wrapPermLogReq
                // reverses both steps when it builds the log, and the compressed string also goes
                // to the service as it is.
                this.getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preDataMap)));
            }
        } catch (Exception ex) {
            log.error("RoleSaveOP.beginOperationTransaction error.", ex);
            // The localized template has a single %1$s slot, which is filled with the underlying
            // exception message.
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Any failure here, whether bad JSON in a variable, a failed query or a failed service
        // call, is logged and rethrown as KDBizException. Unlike the log request, which only
        // returns null on failure, this stops the whole save.
        try {
            super.endOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            // With no entities the hook returns early and the role service is never called.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            Map<String, String> variables = getOptionVariables();

            // 即将保存的功能权限
            Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap = new HashMap<>(8);
            // Both maps are keyed by role id. They stay empty unless the matching variable holds
            // JSON, so a missing key simply means no change of that kind.
            Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap = new HashMap<>(8);
            String willDelFuncPermMapStr = variables.get("willDelFuncPermMap");
            if (StringUtils.isNotEmpty(willDelFuncPermMapStr)) {
                // A new ObjectMapper is created for each read. The anonymous TypeReference keeps
                // the generic element type, so the JSON is read as sets of ComRoleFuncPerm and not
                // as plain maps.
                willDelFuncPermMap = new ObjectMapper().readValue(willDelFuncPermMapStr,
                        new TypeReference<HashMap<String, Set<ComRoleFuncPerm>>>() {
                        });
            }
            String willAddFuncPermMapStr = variables.get("willAddFuncPermMap");
            if (StringUtils.isNotEmpty(willAddFuncPermMapStr)) {
                willAddFuncPermMap = new ObjectMapper().readValue(willAddFuncPermMapStr,
                        new TypeReference<HashMap<String, Set<ComRoleFuncPerm>>>() {
                        });
            }

            // 即将保存的字段权限方案
            Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap = new HashMap<>(8);
            // Field-permission schemes are read the same way: an empty or missing variable leaves
            // the map empty.
            Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap = new HashMap<>(8);
            String willDelFpsMapStr = variables.get("willDelFpsMap");
            if (StringUtils.isNotEmpty(willDelFpsMapStr)) {
                willDelFpsMap = new ObjectMapper().readValue(willDelFpsMapStr,
                        new TypeReference<HashMap<String, Set<ComRoleFieldPermScheme>>>() {
                        });
            }
            String willAddFpsMapStr = variables.get("willAddFpsMap");
            if (StringUtils.isNotEmpty(willAddFpsMapStr)) {
                willAddFpsMap = new ObjectMapper().readValue(willAddFpsMapStr,
                        new TypeReference<HashMap<String, Set<ComRoleFieldPermScheme>>>() {
                        });
            }

            // 即将保存的字段权限
            Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap = new HashMap<>(8);
            // Field permissions follow the same rule of reading JSON when present and otherwise
            // keeping an empty map.
            Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap = new HashMap<>(8);
            String willDelRoleFieldPermMapStr = variables.get("willDelRoleFieldPermMap");
            if (StringUtils.isNotEmpty(willDelRoleFieldPermMapStr)) {
                willDelRoleFieldPermMap = new ObjectMapper().readValue(willDelRoleFieldPermMapStr,
                        new TypeReference<HashMap<String, Set<ComRoleFieldPerm>>>() {
                        });
            }
            String willAddRoleFieldPermMapStr = variables.get("willAddRoleFieldPermMap");
            if (StringUtils.isNotEmpty(willAddRoleFieldPermMapStr)) {
                willAddRoleFieldPermMap = new ObjectMapper().readValue(willAddRoleFieldPermMapStr,
                        new TypeReference<HashMap<String, Set<ComRoleFieldPerm>>>() {
                        });
            }

            //  即将保存的数据规则
            boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
            Map<String, DataRulesInfo> willDelDrMap = new HashMap<>(8);
            Map<String, DataRulesInfo> willAddDrMap = new HashMap<>(8);
            Map<String, List<NewDrPerm>> willDelDrPermMap = new HashMap<>(8);
            Map<String, List<NewDrPerm>> willAddDrPermMap = new HashMap<>(8);
            Map<String, List<NewDrPrPerm>> willDelDrPrMap = new HashMap<>(8);
            Map<String, List<NewDrPrPerm>> willAddDrPrMap = new HashMap<>(8);
            if (hasEnableRoleDataRuleNewModel) {
                willDelDrPermMap = this.getNewDrPermMap(variables,"willDelDrPermMap");
                willAddDrPermMap = this.getNewDrPermMap(variables,"willAddDrPermMap");
                willDelDrPrMap = this.getNewDrPrPermMap(variables,"willDelDrPrMap");
                willAddDrPrMap = this.getNewDrPrPermMap(variables,"willAddDrPrMap");
            } else {
                // The old model uses its own deserializer, DataRuleInfoSerializeUtil, because
                // DataRulesInfo is not read through a plain Jackson TypeReference here.
                String willDelDrMapStr = variables.get("willDelDrMap");
                if (StringUtils.isNotEmpty(willDelDrMapStr)) {
                    willDelDrMap = DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoMap(willDelDrMapStr);
                }
                String willAddDrMapStr = variables.get("willAddDrMap");
                if (StringUtils.isNotEmpty(willAddDrMapStr)) {
                    willAddDrMap = DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoMap(willAddDrMapStr);
                }
            }

            // 即将保存的授权组管理员组
            Set<String> willDelAdmGroupRoleIdSet = new HashSet<>(8);
            // Only the delete set is read from the variables. The add map starts empty and is
            // filled entirely from the saved role objects in the loop below.
            Map<String, Set<ComRoleAdminGrp>> willAddAdmGrpMap = new HashMap<>(8);
            String willDelAdmGroupRoleIdSetStr = variables.get("willDelAdmGroupRoleIdSet");
            if (StringUtils.isNotEmpty(willDelAdmGroupRoleIdSetStr)) {
                // Role ids that are to lose their admin groups. The loop below adds more ids to
                // this set for roles whose use scope is not ASSIGN.
                willDelAdmGroupRoleIdSet = new ObjectMapper().readValue(willDelAdmGroupRoleIdSetStr, new TypeReference<HashSet<String>>() {
                });
            }

            // Collects the ids of the non-null entities in the loop; these become the main id set
            // of the request.
            Set<String> roleIdSet = new HashSet<>(8);

            // 查询数据库中的授权组
            Map<String, Object> admGrpMap = PermRoleHelper.queryAdmGrpMap(Arrays
                    .stream(dataEntities).map(dyn -> dyn.getString("id")).collect(Collectors.toSet()));
            // The cast is unchecked. Keys have the form roleId + "|" + adminGroupId, and values
            // are existing entry ids.
            Map<String, String> roleIdAdmGrpId2FidMap = (Map<String, String>) admGrpMap.get("roleIdAdmGrpId2FidMap");

            // 遍历保存的角色对象，整合角色即将保存的功能权限、授权组等
            for (DynamicObject dyn : dataEntities) {
                // Null entries in the array are skipped, so they add neither a role id nor
                // permissions.
                if (null == dyn) {
                    continue;
                }
                String roleId = dyn.getString("id");
                roleIdSet.add(roleId);
                // Function permissions taken from the role's import rows are added to whatever
                // willAddFuncPermMap already held from its JSON variable, under the same role id.
                fullRoleFuncPermMap(willAddFuncPermMap, dyn, roleId);
                // Either adds the role's assigned admin groups or marks the role for admin-group
                // removal, depending on its use scope.
                fullRoleAdmGrpMap(willDelAdmGroupRoleIdSet, willAddAdmGrpMap, dyn, roleId, roleIdAdmGrpId2FidMap);
            }

            // 获取单据标识
            String formNum = dataEntities[0].getDynamicObjectType().getName();
            // This may be null when logging is disabled, not requested, or fails to build. The
            // request is still sent in that case.
            PermLogReq permLogReq = this.wrapPermLogReq(variables, formNum);
            // The snapshot is passed on still compressed; the same string was already decoded
            // inside wrapPermLogReq for the log.
            String preDataMapStr = variables.get("preDataMap");
            String appNum = variables.get("currbizappid");
            // PermBuilder applies each setter to a new ComRoleAfterSaveReq. Setters declared on
            // the parent PermOperationReq and on ComRoleAfterSaveReq are mixed freely in the
            // chain.
            ComRoleAfterSaveReq afterSaveReq = PermBuilder.of(ComRoleAfterSaveReq::new)
                    .with(PermOperationReq::setCurAppNum, appNum)
                    .with(PermOperationReq::setMainIdSet, roleIdSet)
                    .with(PermOperationReq::setPermLogReq, permLogReq)
                    .with(ComRoleAfterSaveReq::setWillDelFuncPermMap, willDelFuncPermMap)
                    .with(ComRoleAfterSaveReq::setWillAddFuncPermMap, willAddFuncPermMap)
                    .with(ComRoleAfterSaveReq::setWillDelFpsMap, willDelFpsMap)
                    .with(ComRoleAfterSaveReq::setWillAddFpsMap, willAddFpsMap)
                    .with(ComRoleAfterSaveReq::setWillDelRoleFieldPermMap, willDelRoleFieldPermMap)
                    .with(ComRoleAfterSaveReq::setWillAddRoleFieldPermMap, willAddRoleFieldPermMap)
                    .with(ComRoleAfterSaveReq::setWillDelDrMap, willDelDrMap)
                    .with(ComRoleAfterSaveReq::setWillAddDrMap, willAddDrMap)
                    .with(ComRoleAfterSaveReq::setWillDelDrPermMap, willDelDrPermMap)
                    .with(ComRoleAfterSaveReq::setWillAddDrPermMap, willAddDrPermMap)
                    .with(ComRoleAfterSaveReq::setWillDelDrPrMap, willDelDrPrMap)
                    .with(ComRoleAfterSaveReq::setWillAddDrPrMap, willAddDrPrMap)
                    .with(ComRoleAfterSaveReq::setWillDelAdmGroupRoleIdSet, willDelAdmGroupRoleIdSet)
                    .with(ComRoleAfterSaveReq::setWillAddAdmGrpMap, willAddAdmGrpMap)
                    .with(PermOperationReq::setPreDataMapStr, preDataMapStr)
                    .build();
            // All the changes go to the service in one call, inside the end of the operation
            // transaction. If it throws, the catch below turns the error into a save failure.
            getComRoleService().afterMainEntitySave(afterSaveReq);
        } catch (Exception ex) {
            log.error("RoleSaveOP.endOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * Returns an empty map when the variable is missing or empty, so the caller never gets null
     * for a missing key.
     */
    private Map<String, List<NewDrPrPerm>> getNewDrPrPermMap(Map<String, String> variables, String jsonKey) {
        Map<String, List<NewDrPrPerm>> map = new HashMap<>(8);
        String jsonStr = variables.get(jsonKey);
        if (StringUtils.isNotEmpty(jsonStr)) {
            map = DataRuleInfoSerializeUtil.fromJsonStrForNewDrPrPermMap(jsonStr);
        }
        return map;
    }

    /**
     * Same pattern as getNewDrPrPermMap, but this deserializer's signature declares a checked
     * Exception, which is passed on to endOperationTransaction's catch.
     */
    private Map<String, List<NewDrPerm>> getNewDrPermMap(Map<String, String> variables, String jsonKey) throws Exception {
        Map<String, List<NewDrPerm>> map = new HashMap<>(8);
        String jsonStr = variables.get(jsonKey);
        if (StringUtils.isNotEmpty(jsonStr)) {
            map = DataRuleInfoSerializeUtil.fromJsonStrForNewDrPermMap(jsonStr);
        }
        return map;
    }

    /**
     * 整合即将添加的授权组数据
     *
     * @param willDelAdmGroupRoleIdSet 即将删除的授权组集合
     * @param willAddAdmGrpMap       即将添加的授权组集合
     * @param dyn                    角色对象
     * @param roleId                 角色主键
     * @param roleIdAdmGrpId2FidMap  权限系统中的授权组入口主键
     */
    private static void fullRoleAdmGrpMap(Set<String> willDelAdmGroupRoleIdSet, Map<String, Set<ComRoleAdminGrp>> willAddAdmGrpMap, DynamicObject dyn, String roleId, Map<String, String> roleIdAdmGrpId2FidMap) {
        // Any use scope other than ASSIGN, including an empty one, sends the role to the delete
        // set instead. Example: usescope ASSIGN with two admin-group rows adds two entries under
        // that role id, while any other value only adds the role id to willDelAdmGroupRoleIdSet.
        String usescope = dyn.getString("usescope");
        if (StringUtils.isNotEmpty(usescope) && EnumsUseScope.ASSIGN.getType().equals(usescope)) {
            DynamicObjectCollection entry_assign_admingrpDoc = dyn.getDynamicObjectCollection("entry_assign_admingrp");
            // An ASSIGN role with no admin-group rows is added to neither collection, so its
            // existing groups are not marked for removal here.
            if (null != entry_assign_admingrpDoc && !entry_assign_admingrpDoc.isEmpty()) {
                for (DynamicObject entry_assign_admingrp : entry_assign_admingrpDoc) {
                    if (null == entry_assign_admingrp) {
                        continue;
                    }
                    ComRoleAdminGrp comRoleAdminGrp = new ComRoleAdminGrp(); // 设置保存的角色授权组

                    // adm_group
                    String adminGroupId = "";
                    DynamicObject admingrp = entry_assign_admingrp.getDynamicObject("admingrp");
                    if (null != admingrp) {
                        adminGroupId = admingrp.getString("id");
                        if (StringUtils.isNotEmpty(adminGroupId)) {
                            comRoleAdminGrp.setAdminGroupId(adminGroupId);
                        }
                    }

                    // entry_id
                    String fentryId = StringUtils.isEmpty(roleIdAdmGrpId2FidMap.get(roleId + "|" + adminGroupId)) ? "" : roleIdAdmGrpId2FidMap.get(roleId + "|" + adminGroupId);
                    String admgrp_entryid = entry_assign_admingrp.getString("admgrp_entryid");
                    comRoleAdminGrp.setRoleId(roleId);
                    // An entry id carried on the row wins over the one found in the database, and
                    // "" is used when neither exists.
                    comRoleAdminGrp.setEntryId(StringUtils.isEmpty(admgrp_entryid) ? fentryId : admgrp_entryid);

                    // modifiable
                    Boolean rolemodifiable = entry_assign_admingrp.getBoolean("rolemodifiable");
                    // The Boolean is passed as read and is not changed to a primitive value here.
                    comRoleAdminGrp.setModifiable(rolemodifiable);

                    // put
                    willAddAdmGrpMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(comRoleAdminGrp);
                }
            }
        } else {
            // Non-ASSIGN roles are marked so that the service can drop their admin-group records.
            willDelAdmGroupRoleIdSet.add(roleId);
        }
    }

    /**
     * 整合即将添加的功能权限
     *
     * @param willAddFuncPermMap 即将添加的功能权限集合
     * @param dyn                角色对象
     * @param roleId             角色主键
     */
    private static void fullRoleFuncPermMap(Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap, DynamicObject dyn, String roleId) {
        // Only rows in import_entry_funcperm count as function permissions to add. This method
        // never adds anything to the delete map.
        DynamicObjectCollection import_entry_funcpermDoc = dyn.getDynamicObjectCollection("import_entry_funcperm");
        if (null != import_entry_funcpermDoc && !import_entry_funcpermDoc.isEmpty()) {
            for (DynamicObject import_entry_funcperm : import_entry_funcpermDoc) {
                // Null rows are skipped; every other row yields one ComRoleFuncPerm, even when all
                // of its references are empty.
                if (null == import_entry_funcperm) {
                    continue;
                }
                // new
                ComRoleFuncPerm comRoleFuncPerm = new ComRoleFuncPerm();

                // role_id
                comRoleFuncPerm.setRoleId(roleId);

                // entry_id
                String funcperm_entryid = import_entry_funcperm.getString("funcperm_entryid");
                // An empty entry id becomes null here, whereas the admin-group path uses ""
                // instead.
                comRoleFuncPerm.setEntryId(StringUtils.isEmpty(funcperm_entryid) ? null : funcperm_entryid);

                // cloud_number
                DynamicObject import_cloud = import_entry_funcperm.getDynamicObject("import_cloud");
                // Each reference below is set only when the referenced object exists and its value
                // is non-empty; otherwise that property is left unset on the new permission.
                if (null != import_cloud) {
                    String cloudNum = import_cloud.getString("number");
                    if (StringUtils.isNotEmpty(cloudNum)) {
                        comRoleFuncPerm.setCloudNumber(cloudNum);
                    }
                }

                // app_id
                DynamicObject import_app = import_entry_funcperm.getDynamicObject("import_app");
                if (null != import_app) {
                    String appId = import_app.getString("id");
                    if (StringUtils.isNotEmpty(appId)) {
                        comRoleFuncPerm.setAppId(appId);
                    }
                }

                // entity_number
                DynamicObject import_ent = import_entry_funcperm.getDynamicObject("import_ent");
                if (null != import_ent) {
                    String entNum = import_ent.getString("number");
                    if (StringUtils.isNotEmpty(entNum)) {
                        comRoleFuncPerm.setEntityNumber(entNum);
                    }
                }

                // perm_identify
                DynamicObject import_permitem = import_entry_funcperm.getDynamicObject("import_permitem");
                if (null != import_permitem) {
                    String permItemId = import_permitem.getString("id");
                    if (StringUtils.isNotEmpty(permItemId)) {
                        comRoleFuncPerm.setPermItemId(permItemId);
                    }
                }

                // put
                willAddFuncPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(comRoleFuncPerm);
            }
        }
    }

    /**
     * 封装权限操作日志对象
     */
    private PermLogReq wrapPermLogReq(Map<String, String> variables, String entNum) {
        try {
            // When permission logging is off, no log request is built and the save goes on with a
            // null log.
            if (!PermCommonUtil.isEnablePermLog()) {
                return null;
            }
            String entSavePermLog = "";

            // formNum
            String formNum = StringUtils.isEmpty(variables.get("permlog_formnum")) ? entNum : variables.get("permlog_formnum");
            String permlog_busitype = "";
            String op = "";
            String opbtn = "";
            String interfacemethod = "";

            String batchimport = variables.get("batchimport");
            // Only the exact string "true" counts as a batch import; any other value, including
            // "TRUE" or a missing one, uses the caller-supplied log variables.
            if (Objects.equals("true", batchimport)) {
                // A batch import always turns logging on and uses fixed business type, operation
                // and interface values instead of the variables.
                entSavePermLog = "1";
                permlog_busitype = "common_role_import";
                op = "importdata";
                opbtn = ConstantsHelper.getImportData();
                interfacemethod = "kd.bos.permission.formplugin.plugin.impexp.imp.RoleAndFuncImportPlugin.save";
            } else {
                // ENTSAVE_PERMLOG
                entSavePermLog = variables.get("ENTSAVE_PERMLOG");

                // permlog_busitype
                permlog_busitype = variables.get("permlog_busitype");

                // op
                op = variables.get("permlog_op");

                // opbtn
                opbtn = variables.get("permlog_opbtn");

                // interfacemethod
                interfacemethod = variables.get("permlog_interfacemethod");
            }
            // For a normal save the caller must set ENTSAVE_PERMLOG to exactly "1"; a missing or
            // other value skips the log.
            if (!Objects.equals("1", entSavePermLog)) {
                return null;
            }
            String appNum = variables.get("currbizappid");
            // The app is first resolved from "currbizappid". If that gives an empty id, the app id
            // is looked up from the form number. The cloud id is then read from the app that was
            // finally chosen.
            String appId = AppHelper.getMetaAppInfo(appNum).getId();
            String appIdByFormNum = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;
            String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();
            // perm_log
            PermLogReq permLogReq = new PermLogReq();

            // busiFrom
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(permlog_busitype);
            // An unknown business type leaves both the description and the type as "" rather than
            // null.
            permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());

            // formIdentity
            permLogReq.setFormIdentity(formNum);

            // appId
            permLogReq.setAppId(appIdByFormNum);
            // cloudId
            permLogReq.setCloudId(cloudId);

            // op
            permLogReq.setOp(op);

            // opbtn
            permLogReq.setOpbtn(opbtn);

            // interfacemethod
            permLogReq.setInterfaceMethod(interfacemethod);

            // queryFL
            permLogReq.setQueryFL(true);

            // preDataMap
            Map<String, Object> preDataMap = new HashMap<>(8);
            String preDataMapStr = variables.get("preDataMap");
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                // Reverses the compress and serialize steps from beginOperationTransaction. The
                // JSON is read as a raw Map with no element types.
                String uncompress = StrUtil.uncompress(preDataMapStr);
                preDataMap = new ObjectMapper().readValue(uncompress, Map.class);
            }
            permLogReq.setPreDataMap(preDataMap);

            // operTime
            permLogReq.setOperTime(TimeServiceHelper.now());
            // clientType
            permLogReq.setClientType(RequestContext.get().getClient());
            // clientIp
            permLogReq.setClientIp(RequestContext.get().getLoginIP());
            return permLogReq;
        } catch (Exception e) {
            // Errors are logged and swallowed, so a failure to build the log turns into a null log
            // request instead of aborting the save.
            log.error("RoleSaveOP.wrapPermLogReq error.", e);
        }
        return null;
    }

    private static ComRoleService getComRoleService() {
        // The service is looked up by name on every call and is not cached in this class.
        return PermServiceFactory.getService("ComRoleService");
    }
}

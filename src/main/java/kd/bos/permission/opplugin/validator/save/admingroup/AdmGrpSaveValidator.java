/*
 * Validates a batch of admin groups being saved, together with the app, org, business-unit, user
 * and function-permission assignments queued for each group. Ten maps are read as JSON from the
 * operation variables, each keyed by group number. Before the loop, the base data referenced by
 * all pending additions is loaded in one batch call. Each entity then passes a group-level check,
 * which returns the object to keep. After that, ten paired delete/add checks run per entity, each
 * adding error messages and re-keying its map under the group's current number. Finally the maps
 * are written back to the variables, along with a completion flag.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpAppDelValidator;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpBizUnitDelValidator;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpFunpermDelValidator;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpOrgAddUserDelValidator;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpOrgDelValidator;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Extends the platform validator, so the entities to check come from the inherited dataEntities
 * array and the variables come from the inherited option. The class keeps no per-call state of its
 * own, so everything that varies is passed between methods as arguments.
 */
public class AdmGrpSaveValidator extends AbstractValidator {

    /**
     * Shared by both catch blocks in validate to record the failing method name and the full
     * exception.
     */
    private static final Log log = LogFactory.getLog(AdmGrpSaveValidator.class);

    /**
     * Returns the option's variable map. It falls back to a new empty map when that map is null,
     * so the ten lookups in validate can call get without null checks. Writes do not go through
     * this map; validate stores results with setVariableValue.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        try {
            // The current user is resolved once. It drives the admin flag, the admin type and both
            // scope sets below, so every entity in the batch is judged for the same user.
            long currUserId = RequestContext.get().getCurrUserId();
            Map<String, String> variables = this.getOptionVariables();

            //获取待删除功能授权
            String willDelFunpermMapStr = variables.get("willDelFunpermMap");
            // Every pending-change map follows the same pattern. A null or empty variable yields
            // an empty mutable map, so later get, remove and put calls work without special cases.
            // A malformed JSON string throws from readValue and is caught by the outer catch,
            // which aborts the whole save. Keys are the group numbers as submitted, matched later
            // against each entity's bill number.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpFunperm>> willDelFunpermMap =
                    StringUtils.isEmpty(willDelFunpermMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willDelFunpermMapStr,
                                    new TypeReference<HashMap<String, Set<AdmGrpFunperm>>>() {
                                    });

            //获取待新增功能授权
            String willAddFunpermMapStr = variables.get("willAddFunpermMap");
            // Pending function-permission additions. These, like the other four "add" maps, also
            // feed getRelatedBd, so their entries decide which base data is preloaded.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpFunperm>> willAddFunpermMap =
                    StringUtils.isEmpty(willAddFunpermMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willAddFunpermMapStr,
                                    new TypeReference<HashMap<String, Set<AdmGrpFunperm>>>() {
                                    });

            //获取待删除业务单元授权
            String willDelBizUnitMapStr = variables.get("willDelBizUnitMap");
            // Pending business-unit removals. The delete maps are only checked and re-keyed; they
            // never contribute to the base-data preload.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap =
                    StringUtils.isEmpty(willDelBizUnitMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willDelBizUnitMapStr,
                                    new TypeReference<HashMap<String, Set<AdmGrpBizUnit>>>() {
                                    });

            //获取待新增业务单元授权
            String willAddBizUnitMapStr = variables.get("willAddBizUnitMap");
            // Pending business-unit additions. Their org ids are merged with those of the org
            // additions into one lookup set in getRelatedBd.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap =
                    StringUtils.isEmpty(willAddBizUnitMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willAddBizUnitMapStr,
                                    new TypeReference<HashMap<String, Set<AdmGrpBizUnit>>>() {
                                    });

            //获取待删除组织授权
            String willDelOrgMapStr = variables.get("willDelOrgMap");
            // Pending org removals. Each entry supplies only an org id; the rest of the checked
            // object is rebuilt from the group in checkDelAdmGrpOrg.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpOrg>> willDelOrgMap =
                    StringUtils.isEmpty(willDelOrgMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willDelOrgMapStr,
                                    new TypeReference<HashMap<String, Set<AdmGrpOrg>>>() {
                                    });

            //获取待新增组织授权
            String willAddOrgMapStr = variables.get("willAddOrgMap");
            // Pending org additions. These share the org lookup map with the business-unit
            // additions.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpOrg>> willAddOrgMap =
                    StringUtils.isEmpty(willAddOrgMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willAddOrgMapStr,
                                    new TypeReference<HashMap<String, Set<AdmGrpOrg>>>() {
                                    });

            //获取待删除用户授权
            String willDelOrgAddUserMapStr = variables.get("willDelOrgAddUserMap");
            // Pending user removals under the group. Each entry supplies only a user id to the
            // delete check.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap =
                    StringUtils.isEmpty(willDelOrgAddUserMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willDelOrgAddUserMapStr,
                                    new TypeReference<HashMap<String, Set<AdmGrpOrgAddUser>>>() {
                                    });

            //获取待新增用户授权
            String willAddOrgAddUserMapStr = variables.get("willAddOrgAddUserMap");
            // Pending user additions. Their user ids determine the user base data that is
            // preloaded.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap =
                    StringUtils.isEmpty(willAddOrgAddUserMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willAddOrgAddUserMapStr,
                                    new TypeReference<HashMap<String, Set<AdmGrpOrgAddUser>>>() {
                                    });

            //获取待删除应用分配
            String willDelAppMapStr = variables.get("willDelAppMap");
            // Pending app removals. Each entry supplies only an app id to the delete check.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpApp>> willDelAppMap =
                    StringUtils.isEmpty(willDelAppMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willDelAppMapStr,
                                    new TypeReference<HashMap<String, Set<AdmGrpApp>>>() {
                                    });

            //获取待新增应用分配
            String willAddAppMapStr = variables.get("willAddAppMap");
            // Pending app additions. Their app ids are merged with the apps of the
            // function-permission additions in getRelatedBd.
            @SuppressWarnings("unchecked")
            Map<String, Set<AdmGrpApp>> willAddAppMap =
                    StringUtils.isEmpty(willAddAppMapStr) ? new HashMap<>(0)
                            : new ObjectMapper().readValue(willAddAppMapStr, new TypeReference<HashMap<String, Set<AdmGrpApp>>>() {
                            });

            // The level limit, the enabled scheme, both scope sets, the admin flag and the admin
            // type are all fetched once, before the loop. This keeps the batch consistent and
            // avoids repeated lookups. The two scope sets differ only in the boolean argument. The
            // first feeds the group-level check (create/delete scope); the second feeds every
            // assignment check (permission-assignment scope).
            int adminLevelLimit = PermCommonUtil.getAdminLevelLimit();

            //当前启用的控制策略
            Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
            //当前用户可控范围内的管理员分组id集合（新增删除）
            Set<String> canOperAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, true, "0");
            //当前用户是否为系统管理员
            boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);

            //当前用户可分配权限的管理员分组
            Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false, "0");
            //获取当前用户的管理员角色类型
            AdminType adminType = PermissionServiceHelper.getAdminType(currUserId);

            //获取所有子集关联的基础数据
            GetBaseDataDynMapResp relatedBd = getRelatedBd(dataEntities, willAddFunpermMap, willAddBizUnitMap, willAddOrgMap,
                    willAddOrgAddUserMap, willAddAppMap);
            // The four lookup maps are keyed by the raw id or number Object. They reach only the
            // add checks: entities and permission items for function permissions, orgs for
            // business units and orgs, and users for user additions.
            Map<Object, DynamicObject> entDynMap = relatedBd.getEntDynMap();
            Map<Object, DynamicObject> permitemDynMap = relatedBd.getPermItemDynMap();
            Map<Object, DynamicObject> orgDynMap = relatedBd.getOrgDynMap();
            Map<Object, DynamicObject> userDynMap = relatedBd.getUserDynMap();

            // Each entity is processed independently. A validation failure only adds a message and
            // moves on, while an exception stops the loop entirely.
            for (ExtendedDataEntity extendedData : dataEntities) {
                try {
                    DynamicObject dyn = extendedData.getDataEntity();
                    // A missing data package is reported against that entity. getRelatedBd skips
                    // the same entities, so no base data was loaded for them either.
                    if (null == dyn) {
                        this.addErrorMessage(extendedData, ResManager.loadKDString("数据包内容为空。",
                                "AdmGrpSaveValidator_5", "bos-permission-opplugin", new Object[] {}));
                        continue;
                    }

                    // True means the group already exists and is being modified; false means it is
                    // new. The group-level check and the add checks both branch on this value.
                    boolean fromDataBase = dyn.getDataEntityState().getFromDatabase();

                    //新增或修改管理员分组：检查分组层级、编码或名称缺失等问题
                    PermResult checkRes = this.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                            .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)
                            .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, dyn)
                            .with(SaveCheckAdmGrpReq::setAdminLevelLimit, adminLevelLimit)
                            .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                            .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                            .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canOperAdmGroupIdSet)
                            .build());
                    // Any non-zero code is a failure. The child checks are skipped, so this
                    // group's entries stay in the maps under their submitted key and are written
                    // back unchanged.
                    if (checkRes.getCode() != 0) {
                        this.addErrorMessage(extendedData, checkRes.getMsg());
                        continue;
                    }
                    // For a modified group, the returned object is the cached stored group with
                    // the submitted name, description and domain copied onto it. For a new group
                    // it is the submitted object filled with defaults. It replaces the entity
                    // before the child checks run, because they read id, number, name and
                    // adminscheme_id from it.
                    DynamicObject curAdmGrpDyn = (DynamicObject) checkRes.getData();
                    extendedData.setDataEntity(curAdmGrpDyn);

                    //分组编码
                    String billNo = extendedData.getBillNo();
                    // Without a bill number there is no key to look up pending changes.
                    // getRelatedBd applies the same skip, so the lookup maps and these checks stay
                    // aligned.
                    if (StringUtils.isEmpty(billNo)) {
                        continue;
                    }

                    //删除分组功能权限
                    checkDelAdmGrpFunperm(willDelFunpermMap, canSavePermAdmGroupIdSet, extendedData, billNo, curEnableSchemeId,
                            curUserIsAdmin);

                    //新增分组功能权限
                    checkAddAdmGrpFunperm(willAddFunpermMap, canSavePermAdmGroupIdSet, adminType, entDynMap, permitemDynMap,
                            extendedData, fromDataBase, billNo, curEnableSchemeId, curUserIsAdmin);

                    //删除分组业务单元
                    checkDelAdmGrpBizUnit(willDelBizUnitMap, canSavePermAdmGroupIdSet, extendedData, billNo, curEnableSchemeId,
                            curUserIsAdmin);

                    //新增分组业务单元
                    checkAddAdmGrpBizUnit(willAddBizUnitMap, canSavePermAdmGroupIdSet, orgDynMap, extendedData, fromDataBase,
                            billNo, curEnableSchemeId, curUserIsAdmin);

                    //删除分组组织
                    checkDelAdmGrpOrg(willDelOrgMap, canSavePermAdmGroupIdSet, extendedData, billNo, curEnableSchemeId,
                            curUserIsAdmin);

                    //新增分组组织
                    checkAddAdmGrpOrg(willAddOrgMap, canSavePermAdmGroupIdSet, orgDynMap, extendedData, fromDataBase, billNo,
                            curEnableSchemeId, curUserIsAdmin);

                    //删除分组用户
                    checkDelAdmGrpOrgAddUser(willDelOrgAddUserMap, canSavePermAdmGroupIdSet, extendedData, billNo,
                            curEnableSchemeId, curUserIsAdmin);

                    //新增分组用户
                    checkAddAdmGrpOrgAddUser(willAddOrgAddUserMap, canSavePermAdmGroupIdSet, userDynMap, extendedData,
                            fromDataBase, billNo, curEnableSchemeId, curUserIsAdmin);

                    //删除分组应用
                    checkDelAdmGrpApp(willDelAppMap, canSavePermAdmGroupIdSet, extendedData, billNo, curEnableSchemeId,
                            curUserIsAdmin);

                    //新增分组应用
                    checkAddAdmGrpApp(willAddAppMap, canSavePermAdmGroupIdSet, extendedData, fromDataBase, billNo,
                            curEnableSchemeId, curUserIsAdmin);
                } catch (Exception e) {
                    // Index 1 of the current thread's stack trace names the enclosing method in
                    // the log. The message is attached to the entity and the exception is then
                    // rethrown. This ends the loop, so later entities are not checked and the
                    // write-back below does not happen.
                    log.error("{}.{} error.", this.getClass().getSimpleName(),
                            Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                    this.addErrorMessage(extendedData, e.getMessage());
                    throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0",
                            "bos-permission-opplugin", new Object[] {}), e.getMessage()));
                }
            }

            //将各子集授权变更情况写回操作参数
            this.getOption().setVariableValue("willDelFunpermMap", SerializationUtils.toJsonString(willDelFunpermMap));
            // Each map is serialized back after the loop. Because of the re-keying done by the
            // check methods, entries now sit under each checked group's current number instead of
            // the submitted one.
            this.getOption().setVariableValue("willAddFunpermMap", SerializationUtils.toJsonString(willAddFunpermMap));
            this.getOption().setVariableValue("willDelBizUnitMap", SerializationUtils.toJsonString(willDelBizUnitMap));
            this.getOption().setVariableValue("willAddBizUnitMap", SerializationUtils.toJsonString(willAddBizUnitMap));
            this.getOption().setVariableValue("willDelOrgMap", SerializationUtils.toJsonString(willDelOrgMap));
            this.getOption().setVariableValue("willAddOrgMap", SerializationUtils.toJsonString(willAddOrgMap));
            this.getOption().setVariableValue("willDelOrgAddUserMap", SerializationUtils.toJsonString(willDelOrgAddUserMap));
            this.getOption().setVariableValue("willAddOrgAddUserMap", SerializationUtils.toJsonString(willAddOrgAddUserMap));
            this.getOption().setVariableValue("willDelAppMap", SerializationUtils.toJsonString(willDelAppMap));
            this.getOption().setVariableValue("willAddAppMap", SerializationUtils.toJsonString(willAddAppMap));
            // The flag is set only when the loop finished without an exception, even if error
            // messages were added along the way.
            this.getOption().setVariableValue("ALREADY_CHECKBUSIPARAM", "1");
        } catch (Exception e) {
            // Catches JSON parse errors, failures of the batch service lookups and the exception
            // rethrown from the loop. All of them surface as a single business exception that
            // fails the save.
            log.error("{}.{} error.", this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0",
                    "bos-permission-opplugin", new Object[] {}), e.getMessage()));
        }
    }

    /**
     * Validates each pending app removal for one group. Every failing item adds its own message
     * and the loop continues, so all problems are reported together. The map entry is then moved
     * under the group's current number.
     */
    private void checkDelAdmGrpApp(Map<String, Set<AdmGrpApp>> willDelAppMap, Set<String> canSavePermAdmGroupIdSet,
                                   ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {
        // The lookup uses the submitted number, because the maps are still keyed as they arrived
        // in the variables.
        Set<AdmGrpApp> willDelSet = willDelAppMap.get(billNo);
        if (null == willDelSet || willDelSet.isEmpty()) {
            return;// 待删除分配空，直接返回
        }

        //根据标识拼出完整的分配对象
        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        // This number comes from the checked entity. For a modified group that is the stored
        // group's number, which may differ from the submitted bill number.
        String curAdmGrpNum = curAdmGrpDyn.getString("number");
        for (AdmGrpApp one : willDelSet) {
            // The delete check needs a full assignment object. It is assembled from the checked
            // group's id, number and name plus the app id taken from the pending entry; the other
            // fields are left null.
            AdmGrpApp curAdmGrpApp = new AdmGrpApp(null, curAdmGrpDyn.getLong("id"), curAdmGrpNum, curAdmGrpDyn.getString("name"),
                    one.getAppId(), null, null);
            // The scheme id is set separately from the constructor arguments, read from the
            // checked group's adminscheme_id.
            curAdmGrpApp.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpAppDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpApp, curAdmGrpApp)
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willDelAppMap.remove(billNo);
        }
        //以当前编码登记
        willDelAppMap.put(curAdmGrpNum, willDelSet);
    }

    /**
     * Validates pending app additions. The assignable permissions of the parent group are fetched
     * once per call and shared by every item's check. Errors accumulate per item, and the entry is
     * re-keyed to the current number afterwards.
     */
    private void checkAddAdmGrpApp(Map<String, Set<AdmGrpApp>> willAddAppMap, Set<String> canSavePermAdmGroupIdSet,
                                   ExtendedDataEntity extendedData, boolean fromDataBase, String billNo, Long curEnableSchemeId,
                                   boolean curUserIsAdmin) {
        Set<AdmGrpApp> willAddSet = willAddAppMap.get(billNo);
        if (null == willAddSet || willAddSet.isEmpty()) {
            return;// 待新增分配空，直接返回
        }

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        //可分配应用的分组
        Long parentId = getParentId(curAdmGrpDyn);
        Map<Long, AdmGrpHasPermResp> hasPermMap =
                AdmGrpAppService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));
        // This can be null if the service has no entry for the parent; it is passed on to each
        // item check as is.
        AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);

        for (AdmGrpApp one : willAddSet) {
            PermResult check = AdmGrpAppSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)
                    .with(SaveCheckAdmGrpReq::setCurAppId, one.getAppId())
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willAddAppMap.remove(billNo);
        }
        //以当前编码登记
        willAddAppMap.put(curAdmGrpNum, willAddSet);
    }

    /**
     * Validates pending user removals. Each user id from the pending set is wrapped in a full
     * assignment object built from the checked group, and failures are collected per item before
     * the entry is re-keyed.
     */
    private void checkDelAdmGrpOrgAddUser(Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap,
                                          Set<String> canSavePermAdmGroupIdSet, ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId,
                                          boolean curUserIsAdmin) {
        Set<AdmGrpOrgAddUser> willDelSet = willDelOrgAddUserMap.get(billNo);
        if (null == willDelSet || willDelSet.isEmpty()) {
            return;// 待删除分配空，直接返回
        }

        //根据标识拼出完整的分配对象
        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");
        for (AdmGrpOrgAddUser one : willDelSet) {
            // The other constructor fields are left null; only group id, number, name and the user
            // id are filled in, plus the scheme set on the next line.
            AdmGrpOrgAddUser curAdmGrpOrgAddUser = new AdmGrpOrgAddUser(null, curAdmGrpDyn.getLong("id"), curAdmGrpNum,
                    curAdmGrpDyn.getString("name"), one.getUserId(), null, null, null);
            curAdmGrpOrgAddUser.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpOrgAddUserDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpOrgAddUser, curAdmGrpOrgAddUser)
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willDelOrgAddUserMap.remove(billNo);
        }
        //以当前编码登记
        willDelOrgAddUserMap.put(curAdmGrpNum, willDelSet);
    }

    /**
     * Validates pending user additions. Unlike the app, org and business-unit additions, this does
     * not consult the parent's assignable permissions. It instead passes the users already
     * assigned to this group, so each item check can compare against them.
     */
    private void checkAddAdmGrpOrgAddUser(Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap,
                                          Set<String> canSavePermAdmGroupIdSet, Map<Object, DynamicObject> userDynMap, ExtendedDataEntity extendedData,
                                          boolean fromDataBase, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {
        Set<AdmGrpOrgAddUser> willAddSet = willAddOrgAddUserMap.get(billNo);
        if (null == willAddSet || willAddSet.isEmpty()) {
            return;// 待新增分配空，直接返回
        }

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        //分组已分配的用户
        Map<String, Set<Long>> orgAddUserAssignedMap =
                AdmGrpOrgAddUserService.getAdmGrpUserIdSetMap(Sets.newHashSet(curAdmGrpNum));

        for (AdmGrpOrgAddUser one : willAddSet) {
            PermResult check = AdmGrpOrgAddUserSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)
                    .with(SaveCheckAdmGrpReq::setUserDynMap, userDynMap)
                    .with(SaveCheckAdmGrpReq::setCurUserId, one.getUserId())
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .with(SaveCheckAdmGrpReq::setOrgAddUserAssignedMap, orgAddUserAssignedMap)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willAddOrgAddUserMap.remove(billNo);
        }
        //以当前编码登记
        willAddOrgAddUserMap.put(curAdmGrpNum, willAddSet);
    }

    /**
     * Validates pending org removals. It follows the same build-check-re-key pattern as the other
     * delete checks, with the org id as the only field taken from each pending entry.
     */
    private void checkDelAdmGrpOrg(Map<String, Set<AdmGrpOrg>> willDelOrgMap, Set<String> canSavePermAdmGroupIdSet,
                                   ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {
        Set<AdmGrpOrg> willDelSet = willDelOrgMap.get(billNo);
        if (null == willDelSet || willDelSet.isEmpty()) {
            return;// 待删除分配空，直接返回
        }

        //根据标识拼出完整的分配对象
        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");
        for (AdmGrpOrg one : willDelSet) {
            // The trailing false and the null fields are fixed constructor arguments. Only group
            // identity and the org id vary per item.
            AdmGrpOrg curAdmGrpOrg = new AdmGrpOrg(null, curAdmGrpDyn.getLong("id"), curAdmGrpNum,
                    curAdmGrpDyn.getString("name"), one.getOrgId(), null, null, null, false);
            curAdmGrpOrg.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpOrgDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpOrg, curAdmGrpOrg)
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willDelOrgMap.remove(billNo);
        }
        //以当前编码登记
        willDelOrgMap.put(curAdmGrpNum, willDelSet);
    }

    /**
     * Validates pending org additions against the parent group's assignable orgs. The preloaded
     * org map and each org id are passed to the per-item check.
     */
    private void checkAddAdmGrpOrg(Map<String, Set<AdmGrpOrg>> willAddOrgMap, Set<String> canSavePermAdmGroupIdSet,
                                   Map<Object, DynamicObject> orgDynMap, ExtendedDataEntity extendedData, boolean fromDataBase, String billNo,
                                   Long curEnableSchemeId, boolean curUserIsAdmin) {
        Set<AdmGrpOrg> willAddSet = willAddOrgMap.get(billNo);
        if (null == willAddSet || willAddSet.isEmpty()) {
            return;// 待新增分配空，直接返回
        }

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        //可分配组织的分组
        Long parentId = getParentId(curAdmGrpDyn);
        Map<Long, AdmGrpHasPermResp> hasPermMap =
                AdmGrpOrgService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));
        AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);

        for (AdmGrpOrg one : willAddSet) {
            PermResult check = AdmGrpOrgSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)
                    .with(SaveCheckAdmGrpReq::setOrgDynMap, orgDynMap)
                    .with(SaveCheckAdmGrpReq::setCurOrgId, one.getOrgId())
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // After a rename, the old key is dropped so that writing back does not leave a
            // duplicate entry under the stale number.
            willAddOrgMap.remove(billNo);
        }
        //以当前编码登记
        willAddOrgMap.put(curAdmGrpNum, willAddSet);
    }

    /**
     * Validates pending business-unit removals. It has the same structure as the org removal
     * check, but uses the business-unit delete validator and object type.
     */
    private void checkDelAdmGrpBizUnit(Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap,
                                       Set<String> canSavePermAdmGroupIdSet, ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId,
                                       boolean curUserIsAdmin) {
        Set<AdmGrpBizUnit> willDelSet = willDelBizUnitMap.get(billNo);
        if (null == willDelSet || willDelSet.isEmpty()) {
            return;// 待删除分配空，直接返回
        }

        //根据标识拼出完整的分配对象
        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");
        for (AdmGrpBizUnit one : willDelSet) {
            // The business-unit object takes the org id from the pending entry. The remaining
            // constructor fields are null or false, as for orgs.
            AdmGrpBizUnit curAdmGrpBizUnit = new AdmGrpBizUnit(null, curAdmGrpDyn.getLong("id"), curAdmGrpNum,
                    curAdmGrpDyn.getString("name"), one.getOrgId(), null, null, null, false);
            curAdmGrpBizUnit.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpBizUnitDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpBizUnit, curAdmGrpBizUnit)
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willDelBizUnitMap.remove(billNo);
        }
        //以当前编码登记
        willDelBizUnitMap.put(curAdmGrpNum, willDelSet);
    }

    /**
     * Validates pending business-unit additions against the parent's assignable business units. It
     * reuses the same org lookup map that getRelatedBd filled from both org and business-unit
     * additions.
     */
    private void checkAddAdmGrpBizUnit(Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap,
                                       Set<String> canSavePermAdmGroupIdSet, Map<Object, DynamicObject> orgDynMap, ExtendedDataEntity extendedData,
                                       boolean fromDataBase, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {
        Set<AdmGrpBizUnit> willAddSet = willAddBizUnitMap.get(billNo);
        if (null == willAddSet || willAddSet.isEmpty()) {
            return;// 待新增分配空，直接返回
        }

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        //可分配业务单元的分组
        Long parentId = getParentId(curAdmGrpDyn);
        // Queried per group. The set holds one parent id, so the result map is read back with that
        // same id.
        Map<Long, AdmGrpHasPermResp> hasPermMap =
                AdmGrpBizUnitService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));
        AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);

        for (AdmGrpBizUnit one : willAddSet) {
            PermResult check = AdmGrpBizUnitSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)
                    .with(SaveCheckAdmGrpReq::setOrgDynMap, orgDynMap)
                    .with(SaveCheckAdmGrpReq::setCurOrgId, one.getOrgId())
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // Same re-keying rule as the other checks, applied even when some items failed
            // validation.
            willAddBizUnitMap.remove(billNo);
        }

        //以当前编码登记
        willAddBizUnitMap.put(curAdmGrpNum, willAddSet);
    }

    /**
     * 检查分组的删除功能权限参数是否正确
     *
     * @param willDelFunpermMap        分组编码 -> 待删除的功能权限集合
     * @param canSavePermAdmGroupIdSet 当前用户可分配权限的管理员分组id集合
     * @param extendedData             当前分组数据包
     * @param billNo                   提交时的分组编码
     * @param curEnableSchemeId        当前启用的控制策略id
     * @param curUserIsAdmin           当前用户是否为管理员
     */
    private void checkDelAdmGrpFunperm(Map<String, Set<AdmGrpFunperm>> willDelFunpermMap,
                                       Set<String> canSavePermAdmGroupIdSet, ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId,
                                       boolean curUserIsAdmin) {
        // Pending function-permission removals for this group, found by submitted number.
        Set<AdmGrpFunperm> willDelSet = willDelFunpermMap.get(billNo);
        if (null == willDelSet || willDelSet.isEmpty()) {
            return;// 待删除分配空，直接返回
        }

        //根据标识拼出完整的分配对象
        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");
        for (AdmGrpFunperm one : willDelSet) {
            // Builds the full function-permission object from the checked group plus three fields
            // of the pending entry: the app id, the entity number and the permission item id. All
            // other fields stay null.
            AdmGrpFunperm curAdmGrpFunperm = new AdmGrpFunperm(null, curAdmGrpDyn.getLong("id"), curAdmGrpNum,
                    curAdmGrpDyn.getString("name"), one.getAppId(), null, null, one.getEntNum(), null, one.getPermItemId(),
                    null, null);
            curAdmGrpFunperm.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpFunpermDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpFunperm, curAdmGrpFunperm)
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willDelFunpermMap.remove(billNo);
        }
        //以当前编码登记
        willDelFunpermMap.put(curAdmGrpNum, willDelSet);
    }

    /**
     * Validates pending function-permission additions. The assignable permissions are computed
     * from the group itself, its parent and the current user's admin type, instead of the
     * parent-only batch lookup the other add checks use. Each item is checked with its app, entity
     * number and permission item against the preloaded entity and permission-item maps.
     */
    private void checkAddAdmGrpFunperm(Map<String, Set<AdmGrpFunperm>> willAddFunpermMap,
                                       Set<String> canSavePermAdmGroupIdSet, AdminType adminType, Map<Object, DynamicObject> entDynMap,
                                       Map<Object, DynamicObject> permitemDynMap, ExtendedDataEntity extendedData, boolean fromDataBase,
                                       String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {
        Set<AdmGrpFunperm> willAddSet = willAddFunpermMap.get(billNo);
        if (null == willAddSet || willAddSet.isEmpty()) {
            return;// 待新增分配空，直接返回
        }

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        Long parentId = getParentId(curAdmGrpDyn);

        // Computed once per group and shared by all of its items.
        AdmGrpHasPermResp admGrpHasPermResp = AdmGrpFunpermService.getAssignableAdmGrpHasPerm(curAdmGrpDyn, parentId,
                adminType, false);
        for (AdmGrpFunperm one : willAddSet) {
            PermResult check = AdmGrpFunpermSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)
                    .with(SaveCheckAdmGrpReq::setEntDynMap, entDynMap)
                    .with(SaveCheckAdmGrpReq::setPermitemDynMap, permitemDynMap)
                    .with(SaveCheckAdmGrpReq::setCurAppId, one.getAppId())
                    .with(SaveCheckAdmGrpReq::setCurEntNum, one.getEntNum())
                    .with(SaveCheckAdmGrpReq::setCurPermItemId, one.getPermItemId())
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            if (!check.isOk()) {
                this.addErrorMessage(extendedData, check.getMsg());
            }
        }
        //编码变更时移除旧编码的记录
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // Re-keys the addition set to the current number so the written-back map matches the
            // checked group.
            willAddFunpermMap.remove(billNo);
        }
        //以当前编码登记
        willAddFunpermMap.put(curAdmGrpNum, willAddSet);
    }

    /**
     * Gathers, across every entity that has data and a bill number, the ids referenced by pending
     * additions. One batch lookup is then made for all of them, so the per-entity checks read maps
     * instead of querying item by item. Removals are not included. It runs before any entity is
     * checked, so all keys are still the submitted numbers.
     */
    private GetBaseDataDynMapResp getRelatedBd(ExtendedDataEntity[] dataEntities,
                                               Map<String, Set<AdmGrpFunperm>> willAddFunpermMap,
                                               Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap,
                                               Map<String, Set<AdmGrpOrg>> willAddOrgMap,
                                               Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap,
                                               Map<String, Set<AdmGrpApp>> willAddAppMap) {
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Set<String> appIdSet = new HashSet<>(8);
        // Sets remove duplicates across groups. Example: two groups both adding app "a", one
        // through an app assignment and one through a function permission, still put "a" into
        // appIdSet only once.
        Set<String> funperm_entNumSet = new HashSet<>(8);
        Set<String> funperm_permItemIdSet = new HashSet<>(8);
        // Business-unit and org additions share this set, which is why one org map serves both
        // checks.
        Set<Long> bizunitAndOrg_orgIdSet = new HashSet<>(8);
        Set<Long> userIdSet = new HashSet<>(8);
        for (ExtendedDataEntity extendedData : dataEntities) {
            DynamicObject dyn = extendedData.getDataEntity();
            if (null == dyn) {
                continue;
            }

            String billNo = extendedData.getBillNo();
            if (StringUtils.isEmpty(billNo)) {
                continue;
            }
            // The primary key is cast to Long, so groups are expected to carry Long ids. New
            // groups without a key simply add nothing.
            Object billPkId = extendedData.getBillPkId();
            if (null != billPkId) {
                admGrpIdSet.add((Long) billPkId);
            }

            Set<AdmGrpFunperm> admGrpFunpermSet = willAddFunpermMap.get(billNo);
            if (null != admGrpFunpermSet && !admGrpFunpermSet.isEmpty()) {
                for (AdmGrpFunperm admGrpFunperm : admGrpFunpermSet) {
                    appIdSet.add(admGrpFunperm.getAppId());
                    funperm_entNumSet.add(admGrpFunperm.getEntNum());
                    funperm_permItemIdSet.add(admGrpFunperm.getPermItemId());
                }
            }

            Set<AdmGrpBizUnit> bizUnitSet = willAddBizUnitMap.get(billNo);
            if (null != bizUnitSet && !bizUnitSet.isEmpty()) {
                for (AdmGrpBizUnit admGrpBizUnit : bizUnitSet) {
                    bizunitAndOrg_orgIdSet.add(admGrpBizUnit.getOrgId());
                }
            }

            Set<AdmGrpOrg> orgSet = willAddOrgMap.get(billNo);
            if (null != orgSet && !orgSet.isEmpty()) {
                for (AdmGrpOrg admGrpOrg : orgSet) {
                    bizunitAndOrg_orgIdSet.add(admGrpOrg.getOrgId());
                }
            }

            Set<AdmGrpOrgAddUser> orgAddUserSet = willAddOrgAddUserMap.get(billNo);
            if (null != orgAddUserSet && !orgAddUserSet.isEmpty()) {
                for (AdmGrpOrgAddUser admGrpOrgAddUser : orgAddUserSet) {
                    userIdSet.add(admGrpOrgAddUser.getUserId());
                }
            }

            Set<AdmGrpApp> appSet = willAddAppMap.get(billNo);
            if (null != appSet && !appSet.isEmpty()) {
                for (AdmGrpApp admGrpApp : appSet) {
                    appIdSet.add(admGrpApp.getAppId());
                }
            }
        }

        GetBaseDataDynMapReq baseDataDynMapReq =
                PermBuilder.of(GetBaseDataDynMapReq::new)
                        .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                        .with(GetBaseDataDynMapReq::setAppIdSet, appIdSet)
                        .with(GetBaseDataDynMapReq::setEntNumSet, funperm_entNumSet)
                        .with(GetBaseDataDynMapReq::setPermItemIdSet, funperm_permItemIdSet)
                        .with(GetBaseDataDynMapReq::setOrgIdSet, bizunitAndOrg_orgIdSet)
                        .with(GetBaseDataDynMapReq::setUserIdSet, userIdSet)
                        .build();

        // The response supplies the entity, permission item, org and user maps that validate
        // unpacks before its loop.
        return PermCommonUtil.getBaseDataDynMap(baseDataDynMapReq);
    }

    /**
     * 检查新增或修改管理员参数正确性
     * 新增分组需要赋一些默认属性
     * 1、分组层级（上级分组层级 + 1）
     * 2、管理员类型、管理员方案、状态、是否启用、主属性、长编码
     *
     * @param req 保存校验请求
     * @return 校验结果，成功时携带待保存的分组
     */
    private PermResult check(SaveCheckAdmGrpReq req) {

        // The checks run in a fixed order, and the first failure returns: admin flag, data
        // present, target group exists, scheme matches, scope non-empty, group in scope, and for
        // new groups, name and number present. Only then does the method branch into modify or
        // create.
        boolean curUserIsAdmin = req.isCurUserIsAdmin();
        if (!curUserIsAdmin) {
            return PermResult.fail(ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1",
                    "bos-permission-opplugin", new Object[] {}));
        }

        DynamicObject dyn = req.getCurAdmGrpDyn();
        if (null == dyn) {
            return PermResult.fail(ResManager.loadKDString("数据包内容为空。", "AdmGrpSaveValidator_5",
                    "bos-permission-opplugin", new Object[] {}));
        }

        boolean fromDataBase = req.isAdmGrpFromDB();
        // For an existing group the group itself is loaded. For a new one the parent is loaded, so
        // the existence, scheme and scope checks apply to the parent. Example: a new group under
        // parent 100 loads group 100 and requires "100" in the scope set.
        Long adminGroupId = fromDataBase ? dyn.getLong("id") : getParentId(dyn);
        DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup");
        if (adminGroup == null) {
            return PermResult.fail(ResManager.loadKDString("该管理员组不存在。", "AdmGrpSaveValidator_2",
                    "bos-permission-opplugin", new Object[] {}));
        }

        // The scheme id is read through the loaded group's adminscheme reference.
        long curGroupAdminSchemeId = adminGroup.getLong("adminscheme.id");// 分组所属的方案id
        Long curEnableSchemeId = req.getCurEnableSchemeId();// 当前启用的方案id
        // Compared numerically after unboxing. A group, or a parent for new groups, from a scheme
        // other than the enabled one is rejected with its name in the message.
        if (curEnableSchemeId != curGroupAdminSchemeId) {
            // 当前分组不属于当前启用的方案
            return PermResult.fail(String.format(
                    ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。", "AdmGrpSaveValidator_3",
                            "bos-permission-opplugin", new Object[] {}),
                    adminGroup.getString("name")));
        }

        Set<String> canOperAdmGroupIdSet = req.getCanOperAdmGroupIdSet();
        // An empty scope set fails with the same message as an out-of-scope group.
        if (CollectionUtils.isEmpty(canOperAdmGroupIdSet)) {
            return PermResult.fail(
                    String.format(
                            ResManager.loadKDString("当前分组“%1$s”不在您的控制范围内，您无权进行新增删除等操作。",
                                    "UserAdmGrpSaveValidator_0", "bos-permission-opplugin", new Object[] {}),
                            adminGroup.getString("name")));
        }

        // The scope set holds ids as strings, so the Long id is converted before the lookup.
        if (!canOperAdmGroupIdSet.contains(String.valueOf(adminGroupId))) {
            // 当前分组超出自己范围
            return PermResult.fail(
                    String.format(
                            ResManager.loadKDString("当前分组“%1$s”不在您的控制范围内，您无权进行新增删除等操作。",
                                    "UserAdmGrpSaveValidator_0", "bos-permission-opplugin", new Object[] {}),
                            adminGroup.getString("name")));
        }
        String name = dyn.getString("name");
        String number = dyn.getString("number");

        // 新增时检查编号和名称
        // 修改时不用检查编码、名称
        if (!fromDataBase && (StringUtils.isEmpty(name) || StringUtils.isEmpty(number))) {
            return PermResult.fail(String.format(
                    ResManager.loadKDString("新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。", "AdmGrpSaveValidator_4",
                            "bos-permission-opplugin", new Object[] {}),
                    number, name));
        }

        // 修改时返回
        if (fromDataBase) {
            //修改name
            if (StringUtils.isNotEmpty(name)) {
                // For a modified group the submitted localized value is copied onto the loaded
                // group, and that loaded group becomes the saved entity. A blank submitted name
                // therefore leaves the stored name unchanged.
                OrmLocaleValue reqNameOLV = (OrmLocaleValue) dyn.get("name");
                adminGroup.set("name", reqNameOLV);
            }
            //修改描述
            String description = dyn.getString("description");
            // Works like the name: only a non-empty description replaces the stored one.
            if (StringUtils.isNotEmpty(description)) {
                OrmLocaleValue reqDescOLV = (OrmLocaleValue) dyn.get("description");
                adminGroup.set("description", reqDescOLV);
            }

            // A group whose parent is not a domain can be turned into one here. A submitted false
            // never clears an existing domain flag. When the parent is a domain, nothing here
            // changes.
            boolean parentIsDomain = adminGroup.getBoolean("parent.isdomain");
            if (!parentIsDomain) {
                boolean isDomain = dyn.getBoolean("isdomain");
                if (isDomain) {
                    adminGroup.set("isdomain", true);
                    Long domainId = getDomainId(dyn);
                    adminGroup.set("domain", domainId);
                }
            }

            return PermResult.ok(adminGroup);
        }

        //检查分组层级的限制
        int adminLevelLimit = req.getAdminLevelLimit();
        // The limit is checked against the level carried in the submitted data. Example: limit 3
        // with a submitted level 4 fails. The level actually stored is recomputed from the parent
        // below.
        int level = dyn.getInt("level");
        if (level > adminLevelLimit) {
            return PermResult.fail(String.format(
                    ResManager.loadKDString("只允许创建%s级管理员。", "AdmGrpSaveValidator_0", "bos-permission-opplugin",
                            new Object[] {}),
                    adminLevelLimit));

        }

        // In the create path, adminGroup was loaded by parent id, so it is the parent.
        DynamicObject parentAdminGroup = adminGroup;

        String parentLongNumber = parentAdminGroup.getString("longnumber");
        Long parentLevel = parentAdminGroup.getLong("level");
        Long adminSchemeId = parentAdminGroup.getLong("adminscheme.id");
        Long adminTypeId = parentAdminGroup.getLong("admintype.id");

        if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)) {
            // The long number extends the parent's. Example: parent "01.02" with number "05" gives
            // "01.02.05".
            dyn.set("longnumber", parentLongNumber + "." + number);
        }

        // A child under a domain parent is always placed in the parent's domain. Otherwise it
        // becomes a domain only if it asks to, using its own domain id.
        boolean parentIsDomain = parentAdminGroup.getBoolean("isdomain");
        if (!parentIsDomain) {
            boolean isDomain = dyn.getBoolean("isdomain");
            if (isDomain) {
                dyn.set("isdomain", true);
                Long domainId = getDomainId(dyn);
                dyn.set("domain", domainId);
            }
        } else {
            // parentIsDomain = true
            Long parentDomainId = parentAdminGroup.getLong("domain.id");
            dyn.set("isdomain", true);
            dyn.set("domain", parentDomainId);
        }

        dyn.set("isleaf", true);
        // The level is the parent's plus one. Example: a parent at level 2 gives level 3,
        // regardless of the submitted value.
        dyn.set("level", parentLevel + 1L);
        dyn.set("status", "C");
        // The scheme and admin type are inherited from the parent rather than taken from the
        // submission.
        dyn.set("adminscheme", adminSchemeId);
        dyn.set("admintype", adminTypeId);

        dyn.set("enable", "1");
        // The master id is set to the group's own id, and the filled-in submitted object is
        // returned as the entity to save.
        dyn.set("masterid", dyn.getLong("id"));
        return PermResult.ok(dyn);
    }

    /**
     * Resolves the parent id from a group object, trying in order: the parent_id field when it is
     * a positive Long, then parent when it is a positive Long, then the id of parent when it is an
     * object. It returns 0 for a null group or when none of these apply. Example: parent_id 0 and
     * a parent object with id 55 gives 55.
     */
    public static Long getParentId(DynamicObject curAdmGrpDyn) {
        if (null == curAdmGrpDyn) {
            return 0L;
        }

        Object idObj = curAdmGrpDyn.get("parent_id");
        if (null != idObj && idObj instanceof Long && ((Long) idObj) > 0L) {
            return (Long) idObj;
        }

        Object dynObj = curAdmGrpDyn.get("parent");
        if (null != dynObj) {
            if (dynObj instanceof Long && ((Long) dynObj) > 0L) {
                return (Long) dynObj;
            }

            if (dynObj instanceof DynamicObject) {
                return ((DynamicObject) dynObj).getLong("id");
            }
        }

        return 0L;
    }

    /**
     * Resolves the scheme id with the same three-step order as getParentId, using the
     * adminscheme_id field and then the adminscheme field. It returns 0 when neither resolves.
     */
    public static Long getAdminschemeId(DynamicObject curAdmGrpDyn) {
        if (null == curAdmGrpDyn) {
            return 0L;
        }

        Object idObj = curAdmGrpDyn.get("adminscheme_id");
        if (null != idObj && idObj instanceof Long && ((Long) idObj) > 0L) {
            return (Long) idObj;
        }

        Object dynObj = curAdmGrpDyn.get("adminscheme");
        if (null != dynObj) {
            if (dynObj instanceof Long && ((Long) dynObj) > 0L) {
                return (Long) dynObj;
            }

            if (dynObj instanceof DynamicObject) {
                return ((DynamicObject) dynObj).getLong("id");
            }
        }

        return 0L;
    }

    /**
     * Resolves the domain id in the same three-step order, from domain_id and then domain. Both
     * the create and modify paths of check use it when a group becomes a domain. It returns 0 when
     * nothing resolves.
     */
    private static Long getDomainId(DynamicObject curAdmGrpDyn) {
        if (null == curAdmGrpDyn) {
            return 0L;
        }

        Object idObj = curAdmGrpDyn.get("domain_id");
        if (null != idObj && idObj instanceof Long && ((Long) idObj) > 0L) {
            return (Long) idObj;
        }

        Object dynObj = curAdmGrpDyn.get("domain");
        if (null != dynObj) {
            if (dynObj instanceof Long && ((Long) dynObj) > 0L) {
                return (Long) dynObj;
            }

            if (dynObj instanceof DynamicObject) {
                return ((DynamicObject) dynObj).getLong("id");
            }
        }
        return 0L;
    }

}

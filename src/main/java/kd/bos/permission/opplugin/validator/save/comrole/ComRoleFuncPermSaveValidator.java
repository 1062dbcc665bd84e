/*
 * Validates rows being saved as functional permissions of common roles: each row names a role,
 * app, business object and permission item, and it may only be saved if the current user could
 * grant that combination. validate() loads the current user's managed apps and owned org-dimension
 * permission items once. It gathers the role, entity and permission item ids of every row and
 * fetches their base data in one batch. It then runs the static check() per row, which applies
 * ordered rules and returns the first failure. readyPermItemCheckInfo() turns the owned items into
 * lookup maps for check(), and appendErrorInfo() attaches failure text to the offending row.
 */
package kd.bos.permission.opplugin.validator.save.comrole;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.req.comrole.savecheck.SaveCheckComRoleReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;

/**
 * @description 功能权限-保存校验
 */
public class ComRoleFuncPermSaveValidator extends AbstractValidator {

    /**
     * Used only in the catch block of validate() to record unexpected exceptions with their stack
     * trace.
     */
    private static final Log log = LogFactory.getLog(ComRoleFuncPermSaveValidator.class);

    /**
     * 获取操作参数
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        // A null variable map becomes an empty one, so callers can call get() without a null
        // check.
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * Runs over all of this.dataEntities in one save: batch loading first, then one check() call
     * per row.
     */
    @Override
    public void validate() {
        // 【步骤 0】从OperateOption中取出变量
        Map<String, String> optionVariables = getOptionVariables();

        // 【步骤 1】如果已经校验过，则跳出校验
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        // Only the exact value "1" skips validation; any other value, such as "0", or an absent
        // key goes on to full validation.
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }

        // 【步骤 2】初始准备数据
        long currUserId = RequestContext.get().getCurrUserId();
        // The managed app ids are copied into a set; check() tests each row's bizapp_id against it
        // by id, not by app number.
        Set<String> adminChargeAppSet = new HashSet<>(AdminPermCache.getAdminChargeApps(currUserId, null));
        GetPlainPermItemListReq req = new GetPlainPermItemListReq();
        req.setDimType("DIM_ORG");
        req.setDimDiffHide("0");
        req.setReturnByField(true);
        // Only these five fields are requested because check() and readyPermItemCheckInfo() read
        // nothing else from a PermItem.
        req.setReturnFieldSet(Sets.newHashSet("appId", "appNumber", "entityNumber", "permItemId", "permItemNumber"));
        // Loaded once and shared by every row; check() rebuilds its lookup maps from this list on
        // each call.
        List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);

        // 【步骤 3】准备映射，收集当前操作的角色ID，要授权的业务对象编码，及授权的权限项ID
        Set<String> roleIdSet = new HashSet<>(8);
        // Sets dedupe ids, so several rows with the same role, entity or item cause a single base
        // data lookup.
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        // First pass only collects lookup keys; rows with null fields are skipped here and are
        // reported as missing in the second pass. bizapp_id is not collected because check()
        // resolves the app per row.
        Arrays.stream(this.dataEntities).forEach(dataEntity -> {
            Object roleIdObj = dataEntity.getValue("role_id");
            if (null != roleIdObj) {
                roleIdSet.add((String) roleIdObj);
            }
            Object entNumObj = dataEntity.getValue("entity_id");
            if (null != entNumObj) {
                entNumSet.add((String) entNumObj);
            }
            Object permitemIdObj = dataEntity.getValue("permitem_id");
            if (null != permitemIdObj) {
                permItemIdSet.add((String) permitemIdObj);
            }
        });

        // 【步骤 4】获取通用角色ID映射，业务对象映射，权限项ID映射
        GetBaseDataDynMapReq getBaseDataDynMapReq = PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setComRoleIdSet, roleIdSet)
                .with(GetBaseDataDynMapReq::setEntNumSet, entNumSet)
                .with(GetBaseDataDynMapReq::setPermItemIdSet, permItemIdSet)
                .build();
        // One batch call returns three maps keyed by role id, entity number and permission item
        // id; a row whose key is absent fails later as non-existent.
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(getBaseDataDynMapReq);

        Map<Object, DynamicObject> comRoleDynMap = baseDataDynMap.getComRoleDynMap();
        Map<Object, DynamicObject> entDynMap = baseDataDynMap.getEntDynMap();
        Map<Object, DynamicObject> permitemDynMap = baseDataDynMap.getPermItemDynMap();
        // Maps role id to whether the current user may modify it; check() rejects a role only on
        // an explicit false, so a role with no entry passes that step.
        Map<String, Boolean> canModifyRoleIdMap = AdminGroupService.canModifyRole(currUserId, new ArrayList<>(roleIdSet));
        // Shared buffer for messages; appendErrorInfo() clears it before each use.
        StringBuilder errorInfo = new StringBuilder();

        // 【步骤 5】循环保存数据，挨个校验
        for (final ExtendedDataEntity extendedData : this.dataEntities) {
            try {
                Object roleIdObj = extendedData.getValue("role_id");
                if (null == roleIdObj) {
                    String info = ResManager.loadKDString("通用角色不存在。", "ComRoleFuncPermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String roleId = (String) roleIdObj;
                DynamicObject comRoleDyn = comRoleDynMap.get(roleId);
                // A role id set on the row but not found in the batch-loaded roles gets the same
                // "role does not exist" message as a null role id.
                if (null == comRoleDyn) {
                    String info = ResManager.loadKDString("通用角色不存在。", "ComRoleFuncPermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }

                Object appIdObj = extendedData.getValue("bizapp_id");
                if (null == appIdObj) {
                    String info = ResManager.loadKDString("应用不存在。", "AdmGrpFunpermSaveValidator_4", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String appId = (String) appIdObj;
                Object entNumObj = extendedData.getValue("entity_id");
                if (null == entNumObj) {
                    String info = ResManager.loadKDString("业务对象不存在。", "AdmGrpFunpermSaveValidator_5", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String entNum = (String) entNumObj;
                Object permitemIdObj = extendedData.getValue("permitem_id");
                if (null == permitemIdObj) {
                    String info = ResManager.loadKDString("权限项不存在。", "AdmGrpFunpermSaveValidator_6", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String permitemId = (String) permitemIdObj;
                // comRoleFromDB is true here, so check() also runs its role-id and
                // modify-permission steps.
                PermResult checkRes = check(PermBuilder.of(SaveCheckComRoleReq::new)
                        .with(SaveCheckComRoleReq::setComRoleFromDB, true)
                        .with(SaveCheckComRoleReq::setCanModifyRoleIdMap, canModifyRoleIdMap)
                        .with(SaveCheckComRoleReq::setCurUserOwnerPermItemList, plainPermItemList)
                        .with(SaveCheckComRoleReq::setAdminChargeAppSet, adminChargeAppSet)
                        .with(SaveCheckComRoleReq::setCurComRoleDyn, comRoleDyn)
                        .with(SaveCheckComRoleReq::setEntDynMap, entDynMap)
                        .with(SaveCheckComRoleReq::setPermitemDynMap, permitemDynMap)
                        .with(SaveCheckComRoleReq::setCurAppId, appId)
                        .with(SaveCheckComRoleReq::setCurEntNum, entNum)
                        .with(SaveCheckComRoleReq::setCurPermItemId, permitemId)
                        .build());
                // A passing row moves on to the next entity; a failing row records its message.
                if (checkRes.isOk()) {
                    continue;
                } else {
                    appendErrorInfo(errorInfo, extendedData, checkRes.getMsg());
                }
            } catch (Exception e) {
                log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                // The message is attached to the current row and the thrown exception ends the
                // loop, so rows after it are not checked and the whole save fails.
                addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin")
                        , e.getMessage()));
            }
        }
    }

    /**
     * 功能权限-保存校验
     *
     * @param saveCheckParam 保存校验参数
     * @return 针对当前用户功能权限校验结果
     */
    public static PermResult check(SaveCheckComRoleReq saveCheckParam) {
        // Checks one row against the caller-supplied context; the order of the steps decides which
        // message is returned when several rules fail, and only the first failure is reported.
        boolean comRoleFromDB = saveCheckParam.isComRoleFromDB();
        Map<String, Boolean> canModifyRoleIdMap = saveCheckParam.getCanModifyRoleIdMap();
        Set<String> adminChargeAppSet = saveCheckParam.getAdminChargeAppSet();
        DynamicObject curComRoleDyn = saveCheckParam.getCurComRoleDyn();
        Map<Object, DynamicObject> curEntDynMap = saveCheckParam.getEntDynMap();
        Map<Object, DynamicObject> curPermitemDynMap = saveCheckParam.getPermitemDynMap();
        String curAppId = saveCheckParam.getCurAppId();
        String curEntNum = saveCheckParam.getCurEntNum();
        String curPermItemId = saveCheckParam.getCurPermItemId();

        // 【步骤 1】校验角色存在，没有则数据无效，反之有则可能校验是否有权限/操作
        if (null == curComRoleDyn) {
            String info = ResManager.loadKDString("通用角色不存在。", "ComRoleFuncPermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        String curComRoleId = curComRoleDyn.getString("id");
        // 【步骤 2】校验角色存在
        if (comRoleFromDB && StringUtils.isEmpty(curComRoleId)) {
            String info = ResManager.loadKDString("通用角色不存在。", "ComRoleFuncPermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        // 【步骤 3】校验角色是否可授权
        if (comRoleFromDB && null != canModifyRoleIdMap.get(curComRoleId)
                && !canModifyRoleIdMap.get(curComRoleId)) {
            String curComRoleNumber = curComRoleDyn.getString("number");
            String info = String.format(ResManager.loadKDString("通用角色编码“%1$s”不在当前管理员管辖范围内。", "ComRoleFuncPermSaveValidator_7", "bos-permission-opplugin"
                    ), curComRoleNumber);
            return PermResult.fail(info);
        }

        // 【步骤 4】校验应用
        AppInfo curApp = AppHelper.getMetaAppInfo(curAppId);
        if (null == curApp) {
            String info = ResManager.loadKDString("应用不存在。", "AdmGrpFunpermSaveValidator_4", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        // 【步骤 5】组装当前用户拥有的功能权限项映射
        List<PermItem> curUserOwnerPermItemList = null == saveCheckParam.getCurUserOwnerPermItemList() ? new ArrayList<>(0) : saveCheckParam.getCurUserOwnerPermItemList();
        Set<PermItem> curUserOwnerPermItemSet = new HashSet<>(curUserOwnerPermItemList);
        Map<String, Object> map = ComRoleFuncPermSaveValidator.readyPermItemCheckInfo(curUserOwnerPermItemSet);
        // Unchecked casts; the keys must match the ones put into the map by
        // readyPermItemCheckInfo().
        Map<String, Set<String>> appNumEntNumSetMap = (Map<String, Set<String>>) map.get("appNumEntNumSetMap");
        Map<String, Set<String>> entNumPermItemNumSetMap = (Map<String, Set<String>>) map.get("entNumPermItemNumSetMap");

        // 【步骤 6】校验应用是否在管理员管辖范围内，及业务对象是否存在
        String appNumber = curApp.getNumber();
        // Membership is tested by app id, while the message shows the app number for the user.
        if (!adminChargeAppSet.contains(curAppId)) {
            String info = String.format(ResManager.loadKDString("应用编码“%1$s”不在当前用户的管理员分组的应用范围内。", "ComRoleFuncPermSaveValidator_6", "bos-permission-opplugin"
                    ), appNumber);
            return PermResult.fail(info);
        }

        // The entity map is keyed by entity number, so a row's entity_id must hold the number, not
        // an internal id.
        if (null == curEntDynMap || curEntDynMap.isEmpty() || null == curEntDynMap.get(curEntNum)) {
            String info = String.format(ResManager.loadKDString("业务对象编码“%1$s”不存在。", "ComRoleFuncPermSaveValidator_2", "bos-permission-opplugin"
                    ), curEntNum);
            return PermResult.fail(info);
        }

        DynamicObject curEnt = curEntDynMap.get(curEntNum);
        String curEntityName = curEnt.getString("name");
        // A null item map is handled like a missing key and gives the "permission item does not
        // exist" failure.
        DynamicObject curPermItem = null == curPermitemDynMap ? null : curPermitemDynMap.get(curPermItemId);
        // 【步骤 7】校验是否有对应的权限项/应用下业务对象/当前业务对象下是否有对应的权限项
        if (null == curPermItem) {
            String info = String.format(ResManager.loadKDString("权限项编码“%1$s”不存在。", "ComRoleFuncPermSaveValidator_3", "bos-permission-opplugin"
                    ), curPermItemId);
            return PermResult.fail(info);
        }
        String curPermItemNumber = curPermItem.getString("number");
        String curPermItemName = curPermItem.getString("name");
        Set<String> entNumSet = appNumEntNumSetMap.get(appNumber);
        // No set for this app number means the user owns nothing in the app, so this step passes
        // and the final count test rejects the row. Example: the user owns only entity E1 in app
        // A; a row for A/E2 fails here with "no business object E2 under app A".
        if (null != entNumSet && !entNumSet.contains(curEntNum)) {
            String info = String.format(ResManager.loadKDString("应用编码“%1$s”下无业务对象编码“%2$s”。", "ComRoleFuncPermSaveValidator_4", "bos-permission-opplugin"
                    ), appNumber, curEntNum);
            return PermResult.fail(info);
        }
        Set<String> permItemSet = entNumPermItemNumSetMap.get(curEntNum);
        // Keys are entity numbers only, so owned items from different apps with the same entity
        // number share one set; the item is compared by number, not id.
        if (null != permItemSet && !permItemSet.contains(curPermItemNumber)) {
            String info = String.format(ResManager.loadKDString("业务对象编码“%1$s”下无权限项编码“%2$s”。", "ComRoleFuncPermSaveValidator_5", "bos-permission-opplugin"
                    ), curEntNum, curPermItemNumber);
            return PermResult.fail(info);
        }

        // The final rule needs an owned item matching app id, entity number and permission item id
        // all at once. Example: owning A/E1/P1 and A/E2/P2 passes both set checks for a row
        // A/E1/P2, but the count here is 0, so the row fails.
        long count = curUserOwnerPermItemSet.stream().filter(x -> Objects.equals(curAppId, x.getAppId()) && Objects.equals(curEntNum, x.getEntityNumber())
                && Objects.equals(curPermItemId, x.getPermItemId())).count();
        if (0L == count) {
            String info = String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "ComRoleFuncPermSaveValidator_8", "bos-permission-opplugin"
                    ), curApp.getName(), curEntityName, curPermItemName);
            return PermResult.fail(info);
        }
        return PermResult.ok();
    }

    /**
     * 组装当前用户拥有的功能权限项映射
     * 【步骤 1】结构为：map[appNumber,set[entNumber]]
     * 【步骤 2】map[entNumber,set[permItemNumber]]
     *
     * @param curUserOwnerPermItemSet 当前用户拥有的权限项
     * @return 映射
     */
    private static Map<String, Object> readyPermItemCheckInfo(Set<PermItem> curUserOwnerPermItemSet) {
        // Both lookup maps are returned through one map under fixed string keys, which check()
        // reads back with casts.
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> appNumEntNumSetMap = new HashMap<>(8);
        Map<String, Set<String>> entNumPermItemNumSetMap = new HashMap<>(8);

        for (PermItem permItem : curUserOwnerPermItemSet) {
            String appNumber = permItem.getAppNumber();
            String entityNumber = permItem.getEntityNumber();
            String permItemNumber = permItem.getPermItemNumber();

            // computeIfAbsent creates each set on the first item of an app or entity; later items
            // are added to it, and duplicate numbers are absorbed by the set.
            appNumEntNumSetMap.computeIfAbsent(appNumber, k -> new HashSet<>(8)).add(entityNumber);
            entNumPermItemNumSetMap.computeIfAbsent(entityNumber, k -> new HashSet<>(8)).add(permItemNumber);
        }

        map.put("appNumEntNumSetMap", appNumEntNumSetMap);
        map.put("entNumPermItemNumSetMap", entNumPermItemNumSetMap);
        return map;
    }

    /**
     * 添加错误信息提示
     *
     * @param errorInfo 错误信息
     * @param dataEntity  数据实体
     * @param info        信息
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity dataEntity, String info) {
        // Clearing the shared buffer keeps each row's message to its own text; without it,
        // messages would pile up across rows.
        errorInfo.setLength(0);
        errorInfo.append(info);
        addErrorMessage(dataEntity, errorInfo.toString());
    }
}

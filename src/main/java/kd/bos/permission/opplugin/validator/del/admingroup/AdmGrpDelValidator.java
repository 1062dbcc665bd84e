/*
 * Checks, before deletion, that each selected administrator group may be removed, and attaches a
 * localized error to each group that fails. validate gathers shared context once per request:
 * current user, enabled admin scheme, operable group ids, admin flag and a batch-loaded group map.
 * It then runs check for every entity. check applies its rules in a fixed order and returns the
 * first failure: user is admin, group exists, group is in the enabled scheme, group is operable,
 * group is not top level, group has no child groups, group has no user assignments, group has no
 * linked roles. checkAdmGrpRole queries the permission database directly with SQL.
 */
package kd.bos.permission.opplugin.validator.del.admingroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AdmGrpDelValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Primary keys are cast to Long; a non-Long key throws ClassCastException. If there are no
        // data entities the set is empty and the method returns at once.
        Set<Long> mainIdSet = Arrays.stream(dataEntities).map(x -> (Long)x.getBillPkId()).collect(Collectors.toSet());
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        Set<String> canOperAdmGroupIdSet =
            AdminGroupService.getCanOperAdmGroupIdSet(currUserId, true, "0");
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        // Groups are loaded in one call and looked up per entity. An id missing from the result
        // gives null, which check reports as "group does not exist".
        Map<Long, AdmGrp> dataMap = AdminGroupService.getAdmGrpMap(
            PermBuilder.of(GetAdmGrpReq::new)
                .with(GetAdmGrpReq::setAdmGrpIdSet, mainIdSet).build());
        StringBuilder errorInfo = new StringBuilder();
        for (ExtendedDataEntity dyn : dataEntities) {
            Object billPkIdObj = dyn.getBillPkId();
            if (null == billPkIdObj) {
                continue;
            }
            Long billPkId = (Long)billPkIdObj;
            // A zero or null key belongs to no stored group, so the entity is skipped without any
            // message.
            if (null == billPkId || Objects.equals(0L, billPkId)) {
                continue;
            }
            AdmGrp curAdmGrpInfo = dataMap.get(billPkId);
            PermResult checkRes = check(PermBuilder.of(DelCheckAdmGrpReq::new)
                .with(DelCheckAdmGrpReq::setCurAdmGrpInfo, curAdmGrpInfo)
                .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canOperAdmGroupIdSet).build());
            if (!checkRes.isOk()) {
                appendErrorInfo(errorInfo, dyn, checkRes.getMsg());
            }
        }
    }

    /**
     * Because the admin test comes first, a non-admin user gets the same message on every entity,
     * and none of the later database queries run.
     */
    private PermResult check(DelCheckAdmGrpReq req) {
        boolean curUserIsAdmin = req.isCurUserIsAdmin();
        if (!curUserIsAdmin) {
            return PermResult
                .fail(ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin"));
        }
        AdmGrp curAdmGrpInfo = req.getCurAdmGrpInfo();
        if (null == curAdmGrpInfo) {
            return PermResult
                .fail(ResManager.loadKDString("该管理员组不存在。", "AdmGrpSaveValidator_2", "bos-permission-opplugin"));
        }
        Long curAdmGrpId = curAdmGrpInfo.getId();
        String curAdmGrpName = curAdmGrpInfo.getName();

        // 校验当前管理员组是否属于当前虚拟管理员控制策略
        long curGroupAdminSchemeId = curAdmGrpInfo.getAdminScheme();
        Long curEnableSchemeId = req.getCurEnableSchemeId();
        // The primitive scheme id is boxed to Long, so values are compared. For example, enabled 5
        // and group 5 passes, while a null enabled scheme id always fails.
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult
                .fail(String.format(
                    ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。", "AdmGrpSaveValidator_3",
                        "bos-permission-opplugin"),
                    curAdmGrpName));
        }

        // 判断当期管理员组是否在可操作范围内
        Set<String> canOperAdmGroupIdSet = req.getCanOperAdmGroupIdSet();
        // A null or empty operable set rejects every group.
        if (CollectionUtils.isEmpty(canOperAdmGroupIdSet)
            || !canOperAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            return PermResult
                .fail(String
                    .format(
                        ResManager.loadKDString("当前分组“%1$s”不在您的控制范围内，您无权进行新增删除等操作。", "UserAdmGrpSaveValidator_0",
                            "bos-permission-opplugin"),
                        curAdmGrpName));
        }

        // 判断当前分组是否为顶级分组，顶级分组不能删除
        int level = curAdmGrpInfo.getLevel();
        // Level 1 marks a top-level group; top-level groups are never deletable.
        if (level == 1) {
            return PermResult
                .fail(ResManager.loadKDString("顶级管理员组不允许删除。", "AdmGrpDelValidator_3", "bos-permission-opplugin"));
        }

        // 判断是否存在下级分组
        DynamicObject subAdminGroup =
            BusinessDataServiceHelper.loadSingle("perm_admingroup", "id", new QFilter[] {
                new QFilter("parent", "=", curAdmGrpId)});
        // A non-null result means at least one group names this one as its parent.
        if (null != subAdminGroup) {
            return PermResult
                .fail(String.format(
                    ResManager.loadKDString("管理员分组“%1$s”删除失败，因为该组下还存在下级分组。", "AdmGrpDelValidator_0",
                        "bos-permission-opplugin"),
                    curAdmGrpName));
        }

        // 判断分组下是否存在用户
        DynamicObject user = BusinessDataServiceHelper.loadSingle("perm_useradmingroup", "id",
            new QFilter[] {new QFilter("usergroup", "=", curAdmGrpId)});
        // A non-null row means some user is still assigned to this group.
        if (null != user) {
            return PermResult.fail(String.format(
                ResManager.loadKDString("管理员分组“%1$s”删除失败，因为该组下还存在用户。", "AdmGrpDelValidator_1", "bos-permission-opplugin"),
                curAdmGrpName));
        }

        // 校验是否存在通用角色关联
        PermResult checkAdmGrpRoleRes = checkAdmGrpRole(curAdmGrpId);
        if (!checkAdmGrpRoleRes.isOk()) {
            return checkAdmGrpRoleRes;
        }
        return PermResult.ok();
    }

    /**
     * 校验是否存在通用角色关联
     */
    private static PermResult checkAdmGrpRole(Long curAdmGrpId) {
        // The UNION combines roles created by this group (fcreateadmingrp) with roles linked
        // through t_perm_admingrouprole. Both placeholders are bound to the same group id.
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fnumber, a.fname from t_perm_role a ");
        sb.append(" where a.fcreateadmingrp = ?");
        sb.append(" union ");
        sb.append(" select r.fnumber, r.fname from t_perm_admingrouprole agr ");
        sb.append(" left join t_perm_role r on agr.froleid = r.fid ");
        sb.append(" where agr.fadmingroupid = ?");
        Map<String, String> relateRoleMap =
            DB.query(DBRoute.permission, sb.toString(), new Object[] {curAdmGrpId, curAdmGrpId}, rs -> {
                // Keys are role numbers, so rows with the same number collapse to one entry.
                Map<String, String> result = new HashMap<>(16);
                while (rs.next()) {
                    String roleNum = rs.getString("fnumber");
                    String roleName = rs.getString("fname");
                    result.put(roleNum, roleName);
                }
                return result;
            });
        // No related role means the group passes this rule.
        if (relateRoleMap.isEmpty() || null == relateRoleMap.keySet() || relateRoleMap.keySet().isEmpty()) {
            return PermResult.ok();
        }
        Set<String> roleNumSet = relateRoleMap.keySet();
        // Numbers are joined with a full-width comma, for example "R1，R2". Their order follows the
        // HashMap and is not fixed.
        String roleStr = String.join("，", roleNumSet);
        return PermResult
            .fail(String.format(ResManager.loadKDString("通用角色编码：%1$s，其所属管理员组或公开范围引用了此数据，不可删除。",
                "AdmGrpDelValidator_2", "bos-permission-opplugin"), roleStr));
    }

    /**
     * One builder is shared across the loop in validate. Clearing it first ensures each entity's
     * message holds only its own text.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity dyn, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);
        this.addErrorMessage(dyn, errorInfo.toString());
    }
}

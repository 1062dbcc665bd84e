/*
 * Decides, per record selected for deletion, whether the current user may delete it, and attaches
 * a message to each entity that fails. validate gathers the request-wide context once: the admin
 * flag, the enabled scheme id and the admin group ids the user may operate. It then loads every
 * selected record in one query and runs check on each. check depends only on its request argument.
 * The whole validation is skipped when the option variable ALREADY_CHECKBUSIPARAM equals "1".
 */
package kd.bos.permission.opplugin.validator.del.admingroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AdmGrpOrgAddUserDelValidator extends AbstractValidator {
    /**
     * Returns the option variables, or a new empty map when they are null.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        Map<String, String> optionVariables = getOptionVariables();
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        // Only the exact value "1" skips validation; any other non-empty value still validates.
        if (!StringUtils.isEmpty(alreadyCheckBusiParam)
                && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }
        // These values do not depend on the record, so they are fetched once before the loop.
        final long currUserId = RequestContext.get().getCurrUserId();
        final boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        // 具有权限的id
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId,
                false, getOptionVariables().get("canSavePermAdmGroupIdSet_useThreadCache"));

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Keys are stringified to match the id set that GetAdmGrpOrgAddUserReq takes.
        Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getBillPkId()))
                .collect(Collectors.toSet());

        // The result is keyed by Long primary key, so lookups below use the Long billPkId.
        Map<Long, AdmGrpOrgAddUser> dataMap = AdmGrpOrgAddUserService
                .getAdmGrpOrgAddUserMap(new GetAdmGrpOrgAddUserReq(mainIdSet, null, null, null, null, null));

        StringBuilder errorInfo = new StringBuilder();
        for (ExtendedDataEntity dyn : dataEntities) {
            Object billPkIdObj = dyn.getBillPkId();
            if (null == billPkIdObj) {
                continue;
            }
            // The cast requires the primary key to be a Long; null and zero ids are skipped
            // without any error.
            Long billPkId = (Long) billPkIdObj;
            if (null == billPkId || Objects.equals(0L, billPkId)) {
                continue;
            }

            // A record absent from dataMap gives null, and check then returns ok.
            AdmGrpOrgAddUser one = dataMap.get(billPkId);
            PermResult checkRes = check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpOrgAddUser, one)
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build());
            // Only failures produce output, as one error message on the offending entity.
            if (!checkRes.isOk()) {
                appendErrorInfo(errorInfo, dyn, checkRes.getMsg());
            }
        }

    }

    /**
     * Checks run in a fixed order. A null record or a null or 0 group id passes, a non-admin user
     * fails, and a group outside the enabled scheme fails. Otherwise the record passes only if the
     * group id is in the allowed set. For example, group 100 with allowed set {"100"} passes,
     * while a null set fails.
     */
    public static PermResult check(DelCheckAdmGrpReq delCheckParam) {
        AdmGrpOrgAddUser curObj = delCheckParam.getCurAdmGrpOrgAddUser();
        if (null == curObj) {
            return PermResult.ok();
        }
        Long adminGroupId = curObj.getAdminGroupId();
        if (null == adminGroupId || Objects.equals(0L, adminGroupId)) {
            return PermResult.ok();
        }
        boolean curUserIsAdmin = delCheckParam.isCurUserIsAdmin();
        if (!curUserIsAdmin) {
            String info = ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        String curAdmGrpName = curObj.getAdminGroupName();
        Long curGroupAdminSchemeId = curObj.getAdminScheme();
        Long curEnableSchemeId = delCheckParam.getCurEnableSchemeId();
        // Objects.equals treats two null scheme ids as a match.
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult
                    .fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                            "AdmGrpSaveValidator_3", "bos-permission-opplugin"), curAdmGrpName));
        }

        // Ids are compared as strings, so 100L matches the entry "100".
        Set<String> canSavePermAdmGroupIdSet = delCheckParam.getCanOperAdmGroupIdSet();
        if (null != canSavePermAdmGroupIdSet
                && canSavePermAdmGroupIdSet.contains(String.valueOf(adminGroupId))) {
            return PermResult.ok();
        } else {
            String info = String.format(
                    ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。", "AdmGrpFunpermSaveValidator_1",
                            "bos-permission-opplugin"),
                    curObj.getAdminGroupName());
            return PermResult.fail(info);
        }
    }

    /**
     * The shared builder is cleared first, so each message holds only this entity's text.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity dyn, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);
        this.addErrorMessage(dyn, errorInfo.toString());
    }
}

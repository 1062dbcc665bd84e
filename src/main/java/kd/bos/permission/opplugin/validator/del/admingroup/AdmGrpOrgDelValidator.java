/*
 * Checks, before admin group org records are deleted, that the current user may change each
 * record's admin group. validate gathers the per-request facts once: the admin flag, the enabled
 * scheme id, the operable group ids, and the records loaded by the rows' primary keys. It then
 * builds a DelCheckAdmGrpReq for each row and feeds it to the static check, which can also be
 * called on its own. Failing rows get an error through addErrorMessage.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理员组-受理范围删除操作校验器
 */
public class AdmGrpOrgDelValidator extends AbstractValidator {
    /**
     * Falls back to an empty map when the option has no variables, so the lookups below never hit
     * null.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * Checks each row before the delete. Every failing row gets its own error message.
     */
    @Override
    public void validate() {
        Map<String, String> optionVariables = getOptionVariables();
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        // 已校验前置参数不再进行校验
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        // The third argument is the raw canSavePermAdmGroupIdSet_useThreadCache variable, passed
        // as null when it is unset.
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false,
                getOptionVariables().get("canSavePermAdmGroupIdSet_useThreadCache"));
        // String.valueOf turns each bill key into a string, so a null key becomes "null"; the
        // loaded records are later looked up by Long key for each row.
        Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getBillPkId())).collect(Collectors.toSet());
        GetAdmGrpOrgReq getAdmGrpOrgReq = new GetAdmGrpOrgReq(mainIdSet, null, null, null, null, null);
        Map<Long, AdmGrpOrg> dataMap = AdmGrpOrgService.getAdmGrpOrgMap(getAdmGrpOrgReq);

        StringBuilder errorInfo = new StringBuilder();
        for (ExtendedDataEntity dyn : dataEntities) {
            Object billPkIdObj = dyn.getBillPkId();
            // Rows whose key is missing or 0 are never checked, so they can never fail.
            if (null == billPkIdObj) {
                continue;
            }
            Long billPkId = (Long) billPkIdObj;
            if (null == billPkId || Objects.equals(0L, billPkId)) {
                continue;
            }
            // A key with no loaded record yields null, and check accepts null.
            AdmGrpOrg one = dataMap.get(billPkId);
            DelCheckAdmGrpReq checkAdmGrpReq =PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpOrg, one)
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build();
            PermResult checkRes = check(checkAdmGrpReq);
            if (!checkRes.isOk()) {
                appendErrorInfo(errorInfo, dyn, checkRes.getMsg());
            }
        }
    }


    /**
     * Rules run in order. A missing record, or an admin group id that is null or 0, passes. A
     * non-admin user fails. A group whose scheme differs from the enabled scheme fails, with two
     * nulls counting as equal. Otherwise the record passes only if the group id, as a string, is
     * in the operable set: group 42 with set {"42"} passes, but with {"7"} or a null set it fails.
     */
    public static PermResult check(DelCheckAdmGrpReq delCheckParam) {
        AdmGrpOrg curObj = delCheckParam.getCurAdmGrpOrg();
        if (null == curObj) {
            return PermResult.ok();
        }
        Long adminGroupId = curObj.getAdminGroupId();
        if (null == adminGroupId || Objects.equals(0L, adminGroupId)) {
            return PermResult.ok();
        }
        boolean curUserIsAdmin = delCheckParam.isCurUserIsAdmin();
        if (!curUserIsAdmin) {
            String info = ResManager.loadKDString(
                    "当前用户不是管理员。",
                    "AdmGrpSaveValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        String curAdmGrpName = curObj.getAdminGroupName();
        Long curGroupAdminSchemeId = curObj.getAdminScheme();
        Long curEnableSchemeId = delCheckParam.getCurEnableSchemeId();
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult.fail(String.format(ResManager.loadKDString(
                    "该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                    "AdmGrpSaveValidator_3", "bos-permission-opplugin"), curAdmGrpName));
        }
        Set<String> canSavePermAdmGroupIdSet = delCheckParam.getCanOperAdmGroupIdSet();
        if (null != canSavePermAdmGroupIdSet && canSavePermAdmGroupIdSet.contains(String.valueOf(adminGroupId))) {
            return PermResult.ok();
        }
        String info = String.format(ResManager.loadKDString(
                "您无权修改管理员组编码为“%1$s”的分组授权信息。",
                "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"),
                curObj.getAdminGroupName());
        return PermResult.fail(info);
    }

    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity dyn, String info) {
        // The builder is shared across rows, so it is cleared first and each message holds only
        // the current row's text.
        errorInfo.setLength(0);
        errorInfo.append(info);
        addErrorMessage(dyn, errorInfo.toString());
    }
}

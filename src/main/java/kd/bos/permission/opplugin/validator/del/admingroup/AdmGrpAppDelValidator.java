/*
 * Validates the delete of admin-group app rows. Unless the option variable ALREADY_CHECKBUSIPARAM
 * is "1", validate reads the current user's admin flag, the enabled scheme and the operable group
 * ids once, loads the stored rows by id through getDataMap, and passes each row to checkRow inside
 * a new DelCheckAdmGrpReq. AdmGrpBizUnitDelValidator overrides getDataMap and checkRow, so it runs
 * the same loop and ends in the same package-level check on group id, scheme and name. A failing
 * result becomes an error message on that row only.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理员组-应用删除操作校验器
 */
public class AdmGrpAppDelValidator extends AbstractValidator {
    /**
     * The option's variable map may be null; the empty map lets the later get calls return null
     * instead of throwing.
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
        // Only the exact string "1" skips the checks; an empty value or any other text, such as
        // "true", runs them all.
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        // 已校验前置参数不再进行校验
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }
        // These values are read once per validate call and shared by every row's request, so all
        // rows are judged against the same admin flag, scheme and operable set.
        long currUserId = RequestContext.get().getCurrUserId();
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        // The third argument is the raw option string, passed on as is; the service decides what
        // it means.
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false,
                optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));
        // The ids go to the service as strings, but the returned map is keyed by Long and is read
        // below with each row's Long id.
        Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getBillPkId())).collect(Collectors.toSet());
        Map<Long, ?> dataMap = getDataMap(mainIdSet);

        StringBuilder errorInfo = new StringBuilder();
        for (ExtendedDataEntity dyn : dataEntities) {
            Object billPkIdObj = dyn.getBillPkId();
            // Rows with no id or with id 0 have nothing stored to delete, so they get no check and
            // no error.
            if (null == billPkIdObj) {
                continue;
            }
            Long billPkId = (Long) billPkIdObj;
            if (Objects.equals(0L, billPkId)) {
                continue;
            }
            // A new request is built for each row, so the current record that checkRow sets on it
            // belongs to that row alone.
            PermResult checkRes = checkRow(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                    .build(), dataMap.get(billPkId));
            if (!checkRes.isOk()) {
                appendErrorInfo(errorInfo, dyn, checkRes.getMsg());
            }
        }
    }

    /**
     * The rows to delete, by id; the business-unit validator reads its own.
     */
    protected Map<Long, ?> getDataMap(Set<String> mainIdSet) {
        // Only the id set filters the query; the other five arguments are null.
        return AdmGrpAppService.getAdmGrpAppMap(new GetAdmGrpAppReq(mainIdSet, null, null, null, null, null));
    }

    /**
     * Checks one row of {@link #getDataMap}, as the request's current app.
     */
    protected PermResult checkRow(DelCheckAdmGrpReq delCheckParam, Object one) {
        // The cast needs the map's values to be AdmGrpApp, so a subclass whose getDataMap returns
        // another type overrides this method as well.
        delCheckParam.setCurAdmGrpApp((AdmGrpApp) one);
        return check(delCheckParam);
    }

    /**
     * Rows with no app record or no admin group pass. Otherwise the user must be an admin, the
     * group must belong to the enabled scheme, and the group id must be in the operable set. A
     * null set always fails.
     */
    public static PermResult check(DelCheckAdmGrpReq delCheckParam) {
        AdmGrpApp curObj = delCheckParam.getCurAdmGrpApp();
        // Group id, scheme and name come from the app record and are handed to the shared rules
        // below.
        return null == curObj ? PermResult.ok()
                : check(delCheckParam, curObj.getAdminGroupId(), curObj.getAdminScheme(), curObj.getAdminGroupName());
    }

    /**
     * The rules on the row's group, shared with the business-unit validator.
     */
    static PermResult check(DelCheckAdmGrpReq delCheckParam, Long adminGroupId, Long adminScheme, String adminGroupName) {
        // A null or 0 group id means the row is not tied to a group, so none of the admin rules
        // apply.
        if (null == adminGroupId || Objects.equals(0L, adminGroupId)) {
            return PermResult.ok();
        }
        if (!delCheckParam.isCurUserIsAdmin()) {
            return PermResult.fail(ResManager.loadKDString(
                    "当前用户不是管理员。",
                    "AdmGrpSaveValidator_1", "bos-permission-opplugin"));
        }
        // Objects.equals treats two nulls as equal, so when no scheme is enabled only a row whose
        // scheme is also null passes.
        if (!Objects.equals(delCheckParam.getCurEnableSchemeId(), adminScheme)) {
            return PermResult.fail(String.format(ResManager.loadKDString(
                    "该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                    "AdmGrpSaveValidator_3", "bos-permission-opplugin"), adminGroupName));
        }
        Set<String> canSavePermAdmGroupIdSet = delCheckParam.getCanOperAdmGroupIdSet();
        // Group ids are compared as strings; for example group 1001 passes only if "1001" is in
        // the set.
        if (null != canSavePermAdmGroupIdSet && canSavePermAdmGroupIdSet.contains(String.valueOf(adminGroupId))) {
            return PermResult.ok();
        }
        return PermResult.fail(String.format(ResManager.loadKDString(
                "您无权修改管理员组编码为“%1$s”的分组授权信息。",
                "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"),
                adminGroupName));
    }

    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity dyn, String info) {
        // The builder is cleared before each use, so each message holds only this row's text.
        errorInfo.setLength(0);
        errorInfo.append(info);
        addErrorMessage(dyn, errorInfo.toString());
    }
}

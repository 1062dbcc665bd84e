/*
 * Validates each row before a delete proceeds, unless the option variable ALREADY_CHECKBUSIPARAM
 * is "1". The user-level facts are resolved once for the whole batch: whether the current user is
 * an admin, the currently enabled admin scheme, and the admin-group ids the user may operate. The
 * pre-delete rows are fetched in one query keyed by id. The static check then runs per row with
 * those shared facts, so other callers can reuse it by building their own DelCheckAdmGrpReq.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Rejects deleting admin-group function permissions that the current user may not change; each
 * failing row gets its own error.
 */
public class AdmGrpFunpermDelValidator extends AbstractValidator {

    /**
     * 获取操作选项中的变量
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        Map<String, String> optionVariables = getOptionVariables();
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        // Only the exact value "1" skips validation; any other non-empty value still validates.
        if(!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }

        // Everything from here until the loop is computed once per batch rather than once per row.
        long currUserId = RequestContext.get().getCurrUserId();

        // 判断当前用户是否管理员
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);

        // 当前启用的方案
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();

        // 获取可以分配管理员组
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId , false,
            getOptionVariables().get("canSavePermAdmGroupIdSet_useThreadCache"));

        // 获取改动前数据
        Set<String> mainIdSet =  Arrays.stream(dataEntities)
            .map(x -> String.valueOf(x.getBillPkId()))
            .collect(Collectors.toSet());
        // Rows not found here yield null in the loop, and check treats a null row as passing.
        Map<Long, AdmGrpFunperm> dataMap = AdmGrpFunpermService.getAdmGrpFunpermMap(new GetAdmGrpFunpermReq(mainIdSet, null,
            null, null, null, null, null, null,
            null)); // 全部信息

        StringBuilder errorInfo = new StringBuilder();
        for (ExtendedDataEntity dyn : dataEntities) {
            Object billPkIdObj = dyn.getBillPkId();
            if(null != billPkIdObj) {
                // The primary key is cast to Long, and rows whose id is null or 0 are not checked
                // at all.
                Long billPkId = (Long) billPkIdObj;
                if(null != billPkId && !Objects.equals(0L, billPkId)) {
                    AdmGrpFunperm one = dataMap.get(billPkId);
                    PermResult checkRes = check(
                        PermBuilder.of(DelCheckAdmGrpReq::new)
                            .with(DelCheckAdmGrpReq::setCurAdmGrpFunperm, one)
                            .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                            .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                            .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                            .build()
                    );
                    if(!checkRes.isOk()) {
                        appendErrorInfo(errorInfo, dyn, checkRes.getMsg());
                    }
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure is returned: admin flag, then scheme
     * match, then group permission. For example, with enabled scheme 10 and a row in scheme 12,
     * the scheme message is returned even if the group is operable. Rows with a null or 0 admin
     * group id always pass.
     */
    public static PermResult check(DelCheckAdmGrpReq delCheckParam) {

        AdmGrpFunperm curObj = delCheckParam.getCurAdmGrpFunperm();
        if(null == curObj) {
            return PermResult.ok();
        }

        // 判空
        Long adminGroupId = curObj.getAdminGroupId();
        if(null != adminGroupId && !Objects.equals(0L, adminGroupId)) {

            // 判断当前用户是否管理员
            boolean curUserIsAdmin = delCheckParam.isCurUserIsAdmin();
            if(!curUserIsAdmin) {
                String info = ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin");
                return PermResult.fail(info);
            }

            // 当前修改的分组的所属虚拟管理员控制策略，需要等于当前启用的方案
            String curAdmGrpName = curObj.getAdminGroupName();
            Long curGroupAdminSchemeId = curObj.getAdminScheme();
            Long curEnableSchemeId = delCheckParam.getCurEnableSchemeId();
            // Uses Objects.equals, so a null enabled-scheme id matches only a row whose scheme is
            // also null.
            if(!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
                return PermResult.fail(
                    String.format(
                        ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。", "AdmGrpSaveValidator_3", "bos-permission-opplugin")
                        , curAdmGrpName)
                );
            }

            // 判断启用的分组是否可以选出这个分组
            Set<String> canSavePermAdmGroupIdSet = delCheckParam.getCanOperAdmGroupIdSet();
            // Group ids are compared as strings, so 1001L must appear as "1001". A null set fails
            // every row that has a group.
            if( null == canSavePermAdmGroupIdSet || !canSavePermAdmGroupIdSet.contains(String.valueOf(adminGroupId))) {
                String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。", "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curObj.getAdminGroupName());
                return PermResult.fail(info);
            }
        }

        return PermResult.ok();
    }

    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity dyn, String info) {
        // The builder is shared across the loop, so it is cleared first to make each message hold
        // only this row's text.
        errorInfo.setLength(0);
        errorInfo.append(info);
        this.addErrorMessage(dyn, errorInfo.toString());
    }

}

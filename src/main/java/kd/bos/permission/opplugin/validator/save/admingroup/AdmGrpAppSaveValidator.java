package kd.bos.permission.opplugin.validator.save.admingroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 描述：管理员组应用新增保存校验
 * 只能给管理员组分配其上级分组功能范围内的应用
 */
public class AdmGrpAppSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AdmGrpAppSaveValidator.class);

    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * Checks every row on its own; a failing row gets its message and the next row is checked.
     */
    @Override
    public void validate() {
        Map<String, String> optionVariables = getOptionVariables();
        // 已校验前置参数不再进行校验
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }

        long currUserId = RequestContext.get().getCurrUserId();
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false,
                optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        //参数准备
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Arrays.stream(this.dataEntities).forEach(extendedData -> {
            Object grpIdObj = extendedData.getValue("usergroup_id");
            if (null != grpIdObj) {
                admGrpIdSet.add((Long) grpIdObj);
            }
        });

        //查询基本数据
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                .build());
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();

        //上级分组可分配的应用
        Set<Long> parentIdSet = new HashSet<>(8);
        admGrpDynMap.values().forEach(admGrpDyn -> parentIdSet.add(AdmGrpSaveValidator.getParentId(admGrpDyn)));
        Map<Long, AdmGrpHasPermResp> hasPermMap = AdmGrpAppService.getAssignableAdmGrpHasPerm(parentIdSet);

        for (ExtendedDataEntity extendedData : this.dataEntities) {
            try {
                Object grpIdObj = extendedData.getValue("usergroup_id");
                DynamicObject admGrpDyn = null == grpIdObj ? null : admGrpDynMap.get(grpIdObj);
                if (null == admGrpDyn) {
                    addErrorMessage(extendedData, ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                            "bos-permission-opplugin", new Object[0]));
                    continue;
                }

                PermResult checkRes = check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                        .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, true)
                        .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                        .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, hasPermMap.get(AdmGrpSaveValidator.getParentId(admGrpDyn)))
                        .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, admGrpDyn)
                        .with(SaveCheckAdmGrpReq::setCurAppId, (String) extendedData.getValue("app_id"))
                        .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                        .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                        .build());
                if (!checkRes.isOk()) {
                    addErrorMessage(extendedData, checkRes.getMsg());
                }
            } catch (Exception e) {
                log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s",
                        "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), e.getMessage()));
            }
        }
    }

    /**
     * The checks run in a fixed order and the first failure is returned: admin user, group present,
     * stored id, scheme, operable group, then the app present and within the parent group's apps.
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam) {
        PermResult admGrpRes = AdmGrpOrgSaveValidator.checkAdmGrp(saveCheckParam);
        if (!admGrpRes.isOk()) {
            return admGrpRes;
        }

        //查询应用信息
        AppInfo curApp = AppHelper.getMetaAppInfo(saveCheckParam.getCurAppId());
        if (null == curApp) {
            return PermResult.fail(ResManager.loadKDString("应用不存在。", "AdmGrpFunpermSaveValidator_4",
                    "bos-permission-opplugin", new Object[0]));
        }

        //只能分配上级分组功能范围内的应用
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        Set<AdmGrpApp> appSet = null == admGrpHasPermResp ? null : admGrpHasPermResp.getAppSet();
        if (null == admGrpHasPermResp || (!admGrpHasPermResp.isHasAllApp()
                && (null == appSet || appSet.stream().noneMatch(x -> Objects.equals(curApp.getId(), x.getAppId()))))) {
            return PermResult.fail(String.format(ResManager.loadKDString("管理员组“%1$s”的功能范围中没有应用“%2$s”的权限。",
                    "AdmGrpFunpermSaveValidator_3", "bos-permission-opplugin", new Object[0]),
                    saveCheckParam.getCurAdmGrpDyn().getString("name"), curApp.getName().getLocaleValue()));
        }
        return PermResult.ok();
    }
}

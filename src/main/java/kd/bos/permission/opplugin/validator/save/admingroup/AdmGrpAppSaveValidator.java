/*
 * Validates saving an app into an admin group, reusing the validate loop of
 * AdmGrpOrgSaveValidator, which builds one request per row with its group, app_id and what the
 * group's parent may hand on. This class supplies the parents' assignable apps and an app-based
 * check. The check runs the shared group steps first, then requires the app to exist in metadata
 * and the parent's grant to hold all apps or this one.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.service.admingroup.AdmGrpAppService;

/**
 * 描述：管理员组应用新增保存校验
 * 只能给管理员组分配其上级分组功能范围内的应用；行的校验流程同组织范围
 */
public class AdmGrpAppSaveValidator extends AdmGrpOrgSaveValidator {

    /**
     * What the parent groups may hand on: their apps.
     */
    @Override
    protected Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> parentIdSet) {
        // Keyed by parent group id; a parent with no entry gives the row a null response, which
        // fails the app range check.
        return AdmGrpAppService.getAssignableAdmGrpHasPerm(parentIdSet);
    }

    @Override
    protected PermResult checkRow(SaveCheckAdmGrpReq saveCheckParam) {
        return check(saveCheckParam);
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
        // A null app info means app_id names no known app, so the row fails before its range is
        // looked at.
        if (null == curApp) {
            return PermResult.fail(ResManager.loadKDString("应用不存在。", "AdmGrpFunpermSaveValidator_4",
                    "bos-permission-opplugin", new Object[0]));
        }

        //只能分配上级分组功能范围内的应用
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        Set<AdmGrpApp> appSet = null == admGrpHasPermResp ? null : admGrpHasPermResp.getAppSet();
        // With hasAllApp true the app set is not read; otherwise, with a parent set of apps A and
        // B, app C fails and app A passes. A null response fails whatever the app.
        if (null == admGrpHasPermResp || (!admGrpHasPermResp.isHasAllApp()
                && (null == appSet || appSet.stream().noneMatch(x -> Objects.equals(curApp.getId(), x.getAppId()))))) {
            return PermResult.fail(String.format(ResManager.loadKDString("管理员组“%1$s”的功能范围中没有应用“%2$s”的权限。",
                    "AdmGrpFunpermSaveValidator_3", "bos-permission-opplugin", new Object[0]),
                    saveCheckParam.getCurAdmGrpDyn().getString("name"), curApp.getName().getLocaleValue()));
        }
        return PermResult.ok();
    }
}

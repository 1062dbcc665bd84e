package kd.bos.permission.opplugin.validator.save.admingroup;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;

/**
 * 描述：管理员组业务单元新增保存校验
 * 只能给管理员组分配其上级分组业务单元范围内的业务单元；行的校验同组织范围
 */
public class AdmGrpBizUnitSaveValidator extends AdmGrpOrgSaveValidator {

    /**
     * What the parent groups may hand on: their business units.
     */
    @Override
    protected Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> parentIdSet) {
        return AdmGrpBizUnitService.getAssignableAdmGrpHasPerm(parentIdSet);
    }

    @Override
    protected PermResult checkRow(SaveCheckAdmGrpReq saveCheckParam) {
        // The unqualified check resolves to this class's static method, so the business-unit scope
        // is applied and not the org scope.
        return check(saveCheckParam);
    }

    /**
     * The checks run in a fixed order and the first failure is returned: admin user, group present,
     * stored id, scheme, operable group, then the business unit present and within the parent group's.
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam) {
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        Set<AdmGrpBizUnit> bizUnitSet = null == admGrpHasPermResp ? null : admGrpHasPermResp.getBizUnitSet();
        // Business units go through the org checks and are matched by their org id against the
        // row's org_id. With no parent data, hasAll is false and the set is null, and checkOrg
        // fails the row.
        return checkOrg(saveCheckParam, null != admGrpHasPermResp && admGrpHasPermResp.isHasAllBizUnit(),
                null == bizUnitSet ? null : bizUnitSet.stream().map(AdmGrpBizUnit::getOrgId).collect(Collectors.toSet()),
                ResManager.loadKDString("业务单元不存在。", "AdmGrpBizUnitSaveValidator_0", "bos-permission-opplugin", new Object[0]),
                ResManager.loadKDString("管理员组“%1$s”的上级分组业务单元范围中没有业务单元“%2$s”。", "AdmGrpBizUnitSaveValidator_1",
                        "bos-permission-opplugin", new Object[0]));
    }
}

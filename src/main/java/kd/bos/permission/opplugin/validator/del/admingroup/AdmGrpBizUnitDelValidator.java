package kd.bos.permission.opplugin.validator.del.admingroup;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;

/**
 * 管理员组-业务单元删除操作校验器；行的校验同应用
 */
public class AdmGrpBizUnitDelValidator extends AdmGrpAppDelValidator {

    @Override
    protected Map<Long, ?> getDataMap(Set<String> mainIdSet) {
        // The request has the same shape as the app one; only the service and the record type
        // differ.
        return AdmGrpBizUnitService.getAdmGrpBizUnitMap(new GetAdmGrpBizUnitReq(mainIdSet, null, null, null, null, null));
    }

    @Override
    protected PermResult checkRow(DelCheckAdmGrpReq delCheckParam, Object one) {
        // Only the business-unit field is set. The unqualified check resolves to this class's
        // static method, not the app one, which would find no app and pass.
        delCheckParam.setCurAdmGrpBizUnit((AdmGrpBizUnit) one);
        return check(delCheckParam);
    }

    /**
     * Rows with no business-unit record or no admin group pass. Otherwise the user must be an admin,
     * the group must belong to the enabled scheme, and the group id must be in the operable set. A
     * null set always fails.
     */
    public static PermResult check(DelCheckAdmGrpReq delCheckParam) {
        // With no business-unit record the row passes, as an app row with no record does.
        AdmGrpBizUnit curObj = delCheckParam.getCurAdmGrpBizUnit();
        return null == curObj ? PermResult.ok()
                : check(delCheckParam, curObj.getAdminGroupId(), curObj.getAdminScheme(), curObj.getAdminGroupName());
    }
}

/*
 * Blocks saving partner-user rows whose organization lies outside the ones the current user
 * administers. A user with rights over every organization passes at once. Otherwise each row that
 * has an org is checked against the permitted org ids, and a row whose user is in the admin's
 * extra-user list also passes.
 */
package kd.bos.permission.opplugin;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BizPartnerUserSaveOrgValidator extends AbstractValidator {
	private static final String SYSTEM_TYPE = "bos-permission-opplugin";

	@Override
	public void validate() {
		final Long userId = RequestContext.get().getCurrUserId();
		final HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
		// Fetched before the all-org check, though it is only used after it.
		List<Long> extraUserIds = PermissionServiceHelper.getAdminExtraUser(userId);
		// 有所有组织权限则允许操作
		if(result.hasAllOrgPerm()) {
			return;
		}
		List<Long> orgIds = result.getHasPermOrgs();
		// A null or empty org list becomes an empty list, so every row that has an org then
		// depends on the extra-user list.
		if(CollectionUtils.isEmpty(orgIds)) {
			orgIds = Collections.emptyList();
		}
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			orgValidate(dataEntity, orgIds, extraUserIds);
		}
	}

	private void orgValidate(ExtendedDataEntity dataEntity, List<Long> orgIds, List<Long> extraUserIds) {
        final DynamicObject partnerUser = dataEntity.getDataEntity();
        DynamicObject org = partnerUser.getDynamicObject("org");
        // Rows with no org are not checked.
        if (org == null){
            return;
        }
        Long orgId = org.getLong("id");
        if (!orgIds.contains(orgId)) {
            // 判断是否扩展用户, 是则不用判断是否在管理范围内
	        DynamicObject user = partnerUser.getDynamicObject("user");
	        // A row without a user gives null, which is looked up in the extra-user list as it is.
	        Long userId = user != null ? Long.valueOf(user.getLong("id")) : null;
	        if (extraUserIds.contains(userId)) {
	        	return;
			}
			final String msg = ResManager.loadKDString("不在登录用户的管理员行政组织管辖范围之内。", "BizPartnerUserSaveOrgValidator_0",
					SYSTEM_TYPE);
			addErrorMessage(dataEntity, msg);
        }
    }
}

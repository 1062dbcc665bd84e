package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.service.AdminGroupService;

/**
 * 通用角色保存校验：当前管理员是否可修改该角色
 * <p>
 * Refuses every saved common role that is already stored and that the current admin may not
 * modify. A new role has no entry in the canModifyRole result and passes.
 */
public class AdminCanModifyComRoleValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<String> roleIdSet = new LinkedHashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object billPkId = dataEntity.getBillPkId();
            // A row with no primary key is new and is not sent to canModifyRole.
            if (!StringUtils.isEmpty(billPkId)) {
                roleIdSet.add(String.valueOf(billPkId));
            }
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // Keyed by role id; only an explicit false refuses the role.
        Map<String, Boolean> canModifyRoleIdMap = AdminGroupService.canModifyRole(currUserId, new ArrayList<>(roleIdSet));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A row with no key looks up "null", which has no entry, so the role passes.
            Boolean canModify = canModifyRoleIdMap.get(String.valueOf(dataEntity.getBillPkId()));
            if (Boolean.FALSE.equals(canModify)) {
                String roleNumber = dataEntity.getDataEntity().getString("number");
                // The message names the role by its number, not by its id.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("通用角色编码“%1$s”不在当前管理员管辖范围内。",
                        "ComRoleFuncPermSaveValidator_7", "bos-permission-opplugin"), roleNumber));
            }
        }
    }
}

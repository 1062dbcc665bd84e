/*
 * Rejects an operation on a partner's admin row while that partner still has enabled partner-user
 * rows whose users are not in the selection. It groups the selected users by partner and remembers
 * each partner's selected admin row. It then queries the enabled rows of those partners from the
 * same entity, and the first outside user found puts one error on that admin row, at most once per
 * partner. The delete and disable plugins both add this check.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUserDisableAdminValidator extends AbstractValidator {

    private static final String KEY_IS_ADMIN = "isadmin";
    private static final String KEY_BIZ_PARTNER = "bizpartner";

    @Override
    public void validate() {
        // 所选管理员所在商务伙伴下仍有其他未选中的启用用户时，需先移交管理员
        Map<Long, List<Long>> partnerUserMap = new HashMap<>(this.dataEntities.length);
        // Partner id to its selected admin row; if several selected rows of one partner are
        // admins, the last one wins.
        Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(this.dataEntities.length);
        String entityName = null;
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject partnerUserObj = dataEntity.getDataEntity();
            if (entityName == null) {
                entityName = partnerUserObj.getDataEntityType().getName();
            }
            DynamicObject partnerObj = partnerUserObj.getDynamicObject(KEY_BIZ_PARTNER);
            DynamicObject userObj = partnerUserObj.getDynamicObject("user");
            // Rows lacking a partner or a user take no part in the check.
            if (partnerObj == null || userObj == null){
                continue;
            }
            final long partnerId = partnerObj.getLong("id");

            List<Long> userIds = partnerUserMap.get(partnerId);
            if (userIds == null){
                userIds = new ArrayList<>();
                partnerUserMap.put(partnerId, userIds);
            }
            userIds.add(userObj.getLong("id"));
            if (partnerUserObj.getBoolean(KEY_IS_ADMIN)){
                dataEntityMap.put(partnerId, dataEntity);
            }
        }
        // No admin row was selected, so no query is needed.
        if (dataEntityMap.isEmpty()){
            return;
        }
        final QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        final QFilter partnerFilter = new QFilter(KEY_BIZ_PARTNER, "in", dataEntityMap.keySet());
        QFilter[] filters = new QFilter[]{enableFilter, partnerFilter};
        final DynamicObjectCollection partnerObjCol = QueryServiceHelper.query(entityName, "user," + KEY_BIZ_PARTNER, filters);
        if (partnerObjCol == null || partnerObjCol.isEmpty()){
            return;
        }
        Set<Long> errorBizPartnerIds = new HashSet<>(partnerUserMap.size());
        // The full-width colon prefix lets the text follow the user name, and %s takes the
        // operation name.
        String msg = "：" + ResManager.loadKDString("%s失败。当前用户是商务伙伴的管理员，请先移交给商务伙伴的其他用户。",
                "BizPartnerUserDisableAdminValidator_0", "bos-permission-opplugin");
        msg = String.format(msg, getOperationName());
        for (final DynamicObject partnerObj : partnerObjCol) {
            long bizpartnerId = partnerObj.getLong(KEY_BIZ_PARTNER);
            // A partner already reported is skipped, so several outside users still give one
            // error.
            if (errorBizPartnerIds.contains(bizpartnerId)) {
                continue;
            }
            List<Long> userIds = partnerUserMap.get(bizpartnerId);
            // Partner P with selected users [1, 2], where 1 is admin, and enabled rows for users
            // 1, 2 and 5 makes user 5 an outside user, so the row of user 1 fails; with only 1 and
            // 2 enabled there is no error.
            if (userIds != null && !userIds.contains(partnerObj.getLong("user"))){
                final ExtendedDataEntity dataEntity = dataEntityMap.get(bizpartnerId);
                if (dataEntity == null) {
                    continue;
                }
                String userName = "";
                final DynamicObject bizPartnerEntityObj = dataEntity.getDataEntity();
                final DynamicObject userObj = bizPartnerEntityObj.getDynamicObject("user");
                if (userObj != null) {
                    userName = userObj.getString("name");
                }
                addErrorMessage(dataEntity, userName + msg);
                errorBizPartnerIds.add(bizpartnerId);
            }
        }

    }
}

/*
 * Blocks the deletion of business role groups that still have business roles. It collects the pks
 * of the groups being deleted and queries t_perm_bizrole for the distinct fgroupid values among
 * them. It then adds an error for each group found.
 */
package kd.bos.permission.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

public class BusiRoleGroupDelValidator extends AbstractValidator {

	private static final String SYSTEM_TYPE = "bos-permission-opplugin";

	@Override
	public void validate() {
		Map<Long, ExtendedDataEntity> busiRoleGroupIdAndObjMap = new HashMap<>();
		for (final ExtendedDataEntity dataEntity : this.dataEntities) {
			Long billPkId = (Long) dataEntity.getBillPkId();
			// Null and 0 pks are skipped; the map lets each returned group id be traced back to
			// its entity for the error.
			if (billPkId != null && billPkId!= 0l) {
				busiRoleGroupIdAndObjMap.put(billPkId, dataEntity);
			}
		}
		
		StringBuilder groupIds = new StringBuilder();
		Set<Long> busiRoleGroupIds = busiRoleGroupIdAndObjMap.keySet();
		// Builds a quoted, comma-separated list, e.g. ids 11 and 12 give '11','12'; the counter
		// stops a comma being added after the last item.
		int i = 0;
		for (Long busiRoleGroupId : busiRoleGroupIds) {
			groupIds.append('\'');
			groupIds.append(busiRoleGroupId);
			groupIds.append('\'');
			if (i != busiRoleGroupIds.size() - 1) {
				groupIds.append(',');
			}
			i++;
		}
		StringBuilder queryBusiRoleGroup = new StringBuilder();
		queryBusiRoleGroup.append("select distinct b.fgroupid ")
				.append("from t_perm_bizrole b ").append("where b.fgroupid in(").append(groupIds).append(")");
		// The query runs on the permission route and returns the group ids that still own at least
		// one business role.
		List<Long> result = DB.query(DBRoute.permission, queryBusiRoleGroup.toString(), new ResultSetHandler<List<Long>>() {

			@Override
			public List<Long> handle(ResultSet rs) throws Exception {
				List<Long> resultList = new ArrayList<>(1);
				while (rs.next()) {
					Long groupId = rs.getLong("fgroupid");
					resultList.add(groupId);
				}
				return resultList;
			}
		});
		
		if (!CollectionUtils.isEmpty(result)) {
			for (Long groupId : result) {
				String errorInfo = ResManager.loadKDString("当前“业务角色分组”或其下级分组中存在“业务角色”，不允许删除。", "BusiRoleGroupDelValidator_0", SYSTEM_TYPE, new Object[0]);
				// Every returned id came from the map's keys, so the lookup finds the entity being
				// deleted.
				addErrorMessage(busiRoleGroupIdAndObjMap.get(groupId), errorInfo);
			}
		}
		
	}
}

/*
 * Enables partner-user rows and the linked platform users that are disabled. Inside the
 * transaction it first calls the base setAdmin2PartnerUser, then passes the disabled user ids to
 * enableUser. Users whose ids come back in failedUserIds lose their rows from the batch, and if no
 * row remains the operation is cancelled. needUpdatePartnerUsers moves the admin flag to the first
 * selected row when the partner's admin is disabled and not selected.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;

/**
 * 商务合作人员启用插件
 *
 */
public class BizPartnerUserEnablePlugin extends AbstractBizPartnerOperationPlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("user");
		e.getFieldKeys().add("isadmin");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("disabler");
		e.getFieldKeys().add("disabledate");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		setAdmin2PartnerUser(e);

		DynamicObject[] entities = e.getDataEntities();
		Set<Long> disableUserIds = new HashSet<>();
		for (DynamicObject entity : entities) {
			DynamicObject user = entity.getDynamicObject("user");
			// Only users whose enable flag is false are sent, so users that are already enabled
			// are left alone.
			if (user != null && !user.getBoolean("enable")) {
				disableUserIds.add(user.getLong("id"));
			}
		}
		List<Long> failedUserIds = new ArrayList<>();
		// Rows whose user id ends up in failedUserIds are then dropped from the batch.
		enableUser(disableUserIds, failedUserIds);
		// The array is copied into a list so rows can be removed while iterating.
		List<DynamicObject> dataList = Arrays.stream(e.getDataEntities()).collect(Collectors.toList());
		Iterator<DynamicObject> iterator = dataList.iterator();
		while (iterator.hasNext()) {
			DynamicObject bizPartner = iterator.next();
			DynamicObject user = bizPartner.getDynamicObject("user");
			if (user != null && failedUserIds.contains(user.getLong("id"))) {
				iterator.remove();
			}
		}
		if (dataList.size() == 0) {
			e.setCancelOperation(true);
		}
		// The reduced array replaces the batch even when it is empty.
		e.setDataEntities(dataList.toArray(new DynamicObject[dataList.size()]));
	}
	
	/**
	 * Admin rows of the given partners.
	 */
	@Override
	public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
		final QFilter filter = getPartnerFilter(partnerIds);
		filter.and("isadmin", "=", Boolean.TRUE);
		return filter;
    }

	/**
	 * Treats the first database row of each partner as its admin; when that row is disabled and
	 * not selected, the first selected row becomes admin and the old one is cleared, and both are
	 * returned. Database rows [A disabled] with selection [B, C] give B admin and A not.
	 */
	@Override
	public List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap,
													  Map<String, List<DynamicObject>> selectPartnerUserMap) {
		final List<DynamicObject> updatePartners = new ArrayList<>();
		for (Map.Entry<String, List<DynamicObject>> entry : dbPartnerUserMap.entrySet()) {
			final String key = entry.getKey();
			// 默认管理员
			DynamicObject defaultAdminUser = entry.getValue().get(0);
			// 如果管理员状态是启用, 直接过
			if (defaultAdminUser.getBoolean("enable")){
				continue;
			}
			// 管理员数据PK
			final Object adminPk = defaultAdminUser.getPkValue();
			// 用户选择的数据
			final List<DynamicObject> selectPartners = selectPartnerUserMap.get(key);
			// 用户选择的数据是否包含默认管理员
			boolean isContain = false;
			for (DynamicObject select : selectPartners) {
				if (Objects.equals(adminPk, select.getPkValue())){
					isContain = true;
					break;
				}
			}
			// 包含了则不用修改
			if (isContain){
				continue;
			}
			DynamicObject newAdminUser = selectPartnerUserMap.get(key).get(0);
			// 用户选择的数据设置为管理员
			newAdminUser.set("isadmin", Boolean.TRUE);
			// 默认管理员设置为非管理员
			defaultAdminUser.set("isadmin", Boolean.FALSE);
			updatePartners.add(newAdminUser);
			updatePartners.add(defaultAdminUser);
		}
		return updatePartners;
	}
}

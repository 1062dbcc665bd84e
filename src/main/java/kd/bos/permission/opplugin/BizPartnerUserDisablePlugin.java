/*
 * Disables partner-user rows, and through the base class's disableUser, the platform users that no
 * other enabled partner-user row refers to. Each selected row with a user is stamped with the
 * current user and the time as disabler and disable date. A user stays enabled when any enabled
 * row outside the selection still points to it. The admin validator is added for this operation,
 * and needUpdatePartnerUsers moves the admin flag off a selected admin.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 停用商务合作人员插件
 *
 */
public class BizPartnerUserDisablePlugin extends AbstractBizPartnerOperationPlugIn {

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new BizPartnerUserDisableAdminValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("user");
		e.getFieldKeys().add("isadmin");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("bizpartner");
		e.getFieldKeys().add("disabler");
		e.getFieldKeys().add("disabledate");
	}

	/**
	 * 停用在其他商务伙伴下已无启用记录的用户
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] objects = e.getDataEntities();
		// The entity name is read from the first row, so at least one row is assumed.
		String entityName = objects[0].getDataEntityType().getName();
		Set<Object> userIds = new HashSet<>(objects.length);
		List<Object> partnerIds = new ArrayList<>(objects.length);
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		for (DynamicObject partner : objects) {
			DynamicObject user = partner.getDynamicObject("user");
			if (user != null) {
				userIds.add(user.getPkValue());
				partnerIds.add(partner.getPkValue());
				// Only rows with a user are stamped, and only their pks enter the not-in filter
				// below.
				partner.set("disabler", currUserId);
				partner.set("disabledate", date);
			}
		}
		QFilter filter = new QFilter("id", "not in", partnerIds);
		filter.and("user", "in", userIds);
		filter.and("enable", "=", Boolean.TRUE);
		final DynamicObjectCollection enableUsers = QueryServiceHelper
				.query(entityName, "user", filter.toArray());
		if (CollectionUtils.isNotEmpty(enableUsers)) {
			Set<Object> enableUserIds = new HashSet<>(enableUsers.size());
			for (DynamicObject enableUser : enableUsers) {
				enableUserIds.add(enableUser.get("user"));
			}
			// If user U is disabled in row R1 but still enabled in row R2 of another partner, R2
			// comes back from the query and U is removed here, so U stays enabled.
			userIds.removeIf(enableUserIds::contains);
		}
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		List<Long> disableUserIds = new ArrayList<>(userIds.size());
		for (Object userId : userIds) {
			// Pk values are held as Object, so each one is turned into a Long through its string
			// form.
			disableUserIds.add(Long.parseLong(String.valueOf(userId)));
		}
		disableUser(disableUserIds);
	}

	/**
	 * Selected rows that are still enabled.
	 */
	@Override
	public QFilter selectFilter(List<Object> ids) {
		QFilter selectFilter = new QFilter("id", "in", ids);
		selectFilter.and("enable", "=", "1");
		return selectFilter;
	}

	/**
	 * Enabled rows of the given partners outside the selection.
	 */
	@Override
	public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
		final QFilter filter = getPartnerFilter(partnerIds);
		filter.and("enable", "=", "1");
		filter.and("id", "not in", ids);
		return filter;
	}

	/**
	 * For each partner, the first selected row flagged as admin is cleared and the first database
	 * row is made admin, and both are returned; a selection of [A admin, B] with database rows [C,
	 * D] gives A not admin and C admin. Every database key needs a selection list and every
	 * database list a row, as neither is checked.
	 */
	@Override
	public List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap,
													  Map<String, List<DynamicObject>> selectPartnerUserMap) {
		final List<DynamicObject> updatePartners = new ArrayList<>();
		for (Map.Entry<String, List<DynamicObject>> entry : dbPartnerUserMap.entrySet()) {
			final String key = entry.getKey();
			final List<DynamicObject> selects = selectPartnerUserMap.get(key);
			// 在选中的记录中查找管理员
			for (DynamicObject select : selects) {
				if (select.getBoolean("isadmin")) {
					// 旧管理员置为false
					select.set("isadmin", Boolean.FALSE);
					updatePartners.add(select);
					// 需要新管理员，置为true
					final DynamicObject newAdminUser = entry.getValue().get(0);
					newAdminUser.set("isadmin", Boolean.TRUE);
					updatePartners.add(newAdminUser);
					break;
				}
			}
		}

		return updatePartners;
	}
}

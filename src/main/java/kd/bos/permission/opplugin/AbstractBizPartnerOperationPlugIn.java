package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Base of the business-partner user operations (save, delete, disable, enable). Before the rows are
 * written it hands the partner admin over, and it keeps the linked users (bos_user) in step through
 * the user service.
 */
public abstract class AbstractBizPartnerOperationPlugIn extends AbstractOperationServicePlugIn {
	private static final String PROP_BIZPARTNER = "bizpartner";
	private static final String PROP_ISADMIN = "isadmin";
	private static final String SELECT_FIELDS = "id,bizpartner,user,isadmin,enable";
	/**
	 * Set by the first hand-over, so it runs once per operation even when a subclass calls it again.
	 */
	private boolean adminHandedOver;

	/**
	 * 移交商务伙伴管理员，在写入本次操作的数据之前
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// The hand-over runs inside the transaction, after the base step and before this
		// operation's rows are written.
		setAdmin2PartnerUser(e);
	}

	/**
	 * The operation's rows that take part in the hand-over; by default all of them.
	 */
	public QFilter selectFilter(List<Object> ids) {
		return new QFilter("id", "in", ids);
	}

	/**
	 * The other rows of the selected rows' partners, which the hand-over may change. Null means no
	 * hand-over.
	 */
	public abstract QFilter partnerFilter(Set<String> partnerIds, List<Object> ids);

	/**
	 * Sets isadmin on the rows that change and returns them, to be saved. Both maps are keyed by the
	 * partner id; every key of the first is a key of the second.
	 */
	public abstract List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap,
			Map<String, List<DynamicObject>> selectPartnerUserMap);

	/**
	 * The rows of the given partners; callers add their own conditions to it.
	 */
	protected QFilter getPartnerFilter(Set<String> partnerIds) {
		List<Long> ids = new ArrayList<>(partnerIds.size());
		for (String partnerId : partnerIds) {
			// Partner ids are the string form of the partner primary keys from loadByPartner; an
			// id that is not a whole number throws NumberFormatException here.
			ids.add(Long.valueOf(partnerId));
		}
		return new QFilter(PROP_BIZPARTNER, "in", ids);
	}

	/**
	 * Loads the operation's rows with selectFilter and the other rows of their partners with
	 * partnerFilter, both grouped by partner, and saves what needUpdatePartnerUsers returns. The
	 * operation's own rows take the new isadmin too, so writing them keeps it.
	 */
	protected void setAdmin2PartnerUser(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// An empty operation returns without setting the flag, so a later call with rows still
		// hands over.
		if (adminHandedOver || dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// The flag is set before any load, so a second call returns at once even when this one
		// stops early below.
		adminHandedOver = true;
		// Both loads use the first row's entity, so all rows of the operation are taken to be of
		// one type.
		String entityName = dataEntities[0].getDataEntityType().getName();
		Map<Object, DynamicObject> operationRows = new HashMap<>(dataEntities.length);
		List<Object> ids = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			ids.add(dataEntity.getPkValue());
			operationRows.put(dataEntity.getPkValue(), dataEntity);
		}
		Map<String, List<DynamicObject>> selectPartnerUserMap = loadByPartner(entityName, selectFilter(ids));
		if (selectPartnerUserMap.isEmpty()) {
			return;
		}
		// The partner ids are passed as a copy that keeps the order in which partners were loaded.
		QFilter filter = partnerFilter(new LinkedHashSet<>(selectPartnerUserMap.keySet()), ids);
		if (filter == null) {
			return;
		}
		Map<String, List<DynamicObject>> dbPartnerUserMap = loadByPartner(entityName, filter);
		List<DynamicObject> updatePartners = needUpdatePartnerUsers(dbPartnerUserMap, selectPartnerUserMap);
		if (updatePartners.isEmpty()) {
			return;
		}
		// The changed rows are saved before their isadmin is copied onto the operation's rows.
		SaveServiceHelper.save(updatePartners.toArray(new DynamicObject[0]));
		for (DynamicObject updatePartner : updatePartners) {
			// Rows outside this operation are only saved; rows of the operation also take the new
			// value.
			DynamicObject operationRow = operationRows.get(updatePartner.getPkValue());
			if (operationRow != null) {
				// Without this copy, writing the operation's row would put back the isadmin it had
				// before the hand-over.
				operationRow.set(PROP_ISADMIN, updatePartner.get(PROP_ISADMIN));
			}
		}
	}

	private Map<String, List<DynamicObject>> loadByPartner(String entityName, QFilter filter) {
		Map<String, List<DynamicObject>> partnerUserMap = new LinkedHashMap<>();
		for (DynamicObject partnerUser : BusinessDataServiceHelper.load(entityName, SELECT_FIELDS, filter.toArray())) {
			DynamicObject partner = partnerUser.getDynamicObject(PROP_BIZPARTNER);
			// A row with no partner is left out of both maps, so it never takes part in the
			// hand-over.
			if (partner != null) {
				partnerUserMap.computeIfAbsent(partner.getPkValue().toString(), k -> new ArrayList<>()).add(partnerUser);
			}
		}
		return partnerUserMap;
	}

	/**
	 * 删除不再被其他商务伙伴用户使用的用户。A user that other partner-user rows still hold keeps
	 * their types (userExistsOtherType) as its usertype and is not deleted; a user the user service
	 * refuses to delete is put in notDeleteUserMap with the service's reason.
	 */
	protected void deleteUser(Map<Long, TreeSet<String>> userExistsOtherType, List<Long> userIds,
			Map<Long, String> notDeleteUserMap) {
		List<UserParam> keepUsers = new ArrayList<>();
		List<UserParam> deleteUsers = new ArrayList<>();
		// Duplicate user ids are handled once, in their first order.
		for (Long userId : new LinkedHashSet<>(userIds)) {
			UserParam user = new UserParam();
			user.setId(userId);
			TreeSet<String> otherTypes = userExistsOtherType.get(userId);
			// No other partner-user row holds this user, so the user is deleted rather than
			// updated.
			if (otherTypes == null) {
				deleteUsers.add(user);
			} else {
				Map<String, Object> dataMap = new HashMap<>(1);
				dataMap.put(BizPartnerUserUtils.USER_TYPE, BizPartnerUserUtils.parseUserTypeToString(otherTypes));
				user.setDataMap(dataMap);
				keepUsers.add(user);
			}
		}
		if (!keepUsers.isEmpty()) {
			UserServiceHelper.addOrUpdate(keepUsers);
			// A failed update is reported as an operation error and is not added to
			// notDeleteUserMap.
			addFailures(keepUsers);
		}
		if (!deleteUsers.isEmpty()) {
			UserServiceHelper.delete(deleteUsers);
			for (UserParam user : deleteUsers) {
				if (!user.isSuccess()) {
					// A failed delete goes only into the caller's map and is not reported as an
					// operation error here.
					notDeleteUserMap.put(user.getId(), user.getMsg());
				}
			}
		}
	}

	/**
	 * 停用用户
	 */
	protected void disableUser(List<Long> userIds) {
		List<UserParam> users = toUserParams(userIds);
		if (!users.isEmpty()) {
			UserServiceHelper.disable(users);
			addFailures(users);
		}
	}

	/**
	 * 启用用户。The ids the user service could not enable are added to failedUserIds, when given.
	 */
	protected void enableUser(Collection<Long> userIds, List<Long> failedUserIds) {
		List<UserParam> users = toUserParams(userIds);
		if (users.isEmpty()) {
			return;
		}
		UserServiceHelper.enable(users);
		// addFailures reports each failure even when failedUserIds is null; only the copy into the
		// list is skipped.
		for (Long failedUserId : addFailures(users)) {
			if (failedUserIds != null) {
				failedUserIds.add(failedUserId);
			}
		}
	}

	private List<UserParam> toUserParams(Collection<Long> userIds) {
		List<UserParam> users = new ArrayList<>(userIds.size());
		for (Long userId : userIds) {
			UserParam user = new UserParam();
			user.setId(userId);
			users.add(user);
		}
		return users;
	}

	/**
	 * Reports each user the user service refused as an error of the operation, and returns their ids.
	 */
	private List<Long> addFailures(List<UserParam> users) {
		List<Long> failedUserIds = new ArrayList<>();
		for (UserParam user : users) {
			if (!user.isSuccess()) {
				failedUserIds.add(user.getId());
				// The error has an empty title and no row; the user service's message is its only
				// text.
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
				operateErrorInfo.setMessage(user.getMsg());
				operationResult.addErrorInfo(operateErrorInfo);
			}
		}
		return failedUserIds;
	}
}

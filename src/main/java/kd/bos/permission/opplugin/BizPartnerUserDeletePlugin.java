/*
 * Deletes partner-user records and, through the base class's deleteUser, the platform users they
 * point to. Before the transaction it collects each row's user and asks which user types those
 * users still hold in other partner-user rows. deleteUser then reports the users it keeps, and
 * rows for those users are taken out of the batch with their messages stored in userRefMessageMap.
 * That field links the two transaction hooks, so beforeExecuteOperationTransaction must run first,
 * and the after hook turns the stored messages into errors. The filter overrides and
 * needUpdatePartnerUsers set which rows count as admins and which row becomes the next admin.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 删除商务合作人员基础资料插件
 *
 */
public class BizPartnerUserDeletePlugin extends AbstractBizPartnerOperationPlugIn {
	private static final Log LOG = LogFactory.getLog(BizPartnerUserDeletePlugin.class);
	private static final String PROP_ID = "id";
	private static final String PROP_USER = "user";
	private static final String PROP_ENABLE = "enable";
	private static final String ENTITY_USER = "bos_user";
	private static final String BIZPARTNER_TYPE = "type";
	private static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
	/**
	 * Maps each row removed from the batch to the reason its user was kept; it is filled in
	 * beforeExecuteOperationTransaction and read by afterExecuteOperationTransaction.
	 */
	private Map<DynamicObject, String> userRefMessageMap;

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// An admin row fails here while its partner still has enabled users that are not in the
		// selection.
		e.getValidators().add(new BizPartnerUserDisableAdminValidator());
	}

	/**
	 * 删除参数
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// user, isadmin and bizpartner are read by this plugin and by the admin validator, so they
		// must be loaded with the rows.
		e.getFieldKeys().add(PROP_USER);
		e.getFieldKeys().add("isadmin");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("bizpartner");
	}
	
    /**
	 * 删除关联的用户，无法删除的记录从本次操作中移除并记录错误信息
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		final DynamicObject[] entities = e.getDataEntities();
		if(entities == null || entities.length == 0) {
			return;
		}
		// The two lists are filled together and only for rows that have a user, so rows without
		// one are never looked up or passed to deleteUser.
		List<Long> userIds = new ArrayList<>(entities.length);
		final List<Long> deleteBizpartnerUserId = new ArrayList<Long>(entities.length);
		for(DynamicObject tempObj : entities) {
			DynamicObject userObj = tempObj.getDynamicObject(PROP_USER);
			if(userObj != null) {
				userIds.add((Long)userObj.getPkValue());
				deleteBizpartnerUserId.add((Long)tempObj.getPkValue());
			}
		}
		// For each user, the user types held in partner-user rows outside this batch; deleteUser
		// gets this with the users and the empty notDeleteUserMap, whose keys are read back below
		// as the users that were not deleted.
		final Map<Long, TreeSet<String>> userExistsOtherType = getExistsUserTypeMap(userIds,deleteBizpartnerUserId);
		final HashMap<Long, String> notDeleteUserMap = new HashMap<>(entities.length);
		deleteUser(userExistsOtherType, userIds, notDeleteUserMap);
		HashMap<DynamicObject, String> errorMessageMap = new HashMap<>();
		Set<Long> notDeleteUserSet = notDeleteUserMap.keySet();
		if(!CollectionUtils.isEmpty(notDeleteUserMap)) {
			// Rows whose user is keyed in notDeleteUserMap leave this operation, and their message
			// is kept for reporting. Rows without a user stay, as they were skipped above.
			Iterator<ExtendedDataEntity> iterator = e.getValidExtDataEntities().iterator();
			while (iterator.hasNext()) {
				ExtendedDataEntity dataEntity = iterator.next();
				final DynamicObject userObj = dataEntity.getDataEntity().getDynamicObject(PROP_USER);
				final Long userId = userObj == null ? null : userObj.getLong(PROP_ID);
				if(notDeleteUserSet.contains(userId)) {
					errorMessageMap.put(dataEntity.getDataEntity(), notDeleteUserMap.get(userId));
					iterator.remove();
				}
			}
		}
		userRefMessageMap = errorMessageMap;
		// When every valid row was dropped, nothing is left to delete, so the operation is
		// cancelled and the errors are added at once.
		if(e.getValidExtDataEntities().size() == 0 && userRefMessageMap.size() > 0) {
			e.setCancel(true);
			setErrorMessage(userRefMessageMap);
		} 
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// No row was dropped, so there is nothing to report.
		if(userRefMessageMap.size() == 0) {
			return;
		}
		setErrorMessage(userRefMessageMap);
	}

	/**
	 * Adds one error per entry, tied to the row's own pk; the text is the user name, or the row pk
	 * when the name is blank, then " : ", then the reason with every "。" removed, then the
	 * localized tip, so name N and reason "R。" give "N : R" followed by the tip.
	 */
	private void setErrorMessage(Map<DynamicObject, String> errorMessageMap) {
		Iterator<Map.Entry<DynamicObject, String>> iterator = errorMessageMap.entrySet().iterator();
		StringBuilder message = new StringBuilder();
		String name;
		String err;
		long dataId = 0;
		// Each dropped row gets its own error.
		while(iterator.hasNext()) {
			// The builder is reused across entries, so it is cleared before each one.
			message.setLength(0);
			Map.Entry<DynamicObject, String> item = iterator.next();
			DynamicObject bizpartnerUser = item.getKey();
			err = item.getValue();
			name = bizpartnerUser.getDynamicObject(PROP_USER).getString("name");
			dataId = (Long)bizpartnerUser.getPkValue();
			name = StringUtils.isBlank(name) ? bizpartnerUser.getPkValue().toString() : name;
			message.append(name);
			message.append(" : ");
			message.append(err.replace("。", ""));
			final String tip = ResManager.loadKDString("关联的人员基础资料。", "BizPartnerUserDeletePlugin_0",
					"bos-permission-opplugin");
			message.append(tip);
			final OperateErrorInfo operateErrorInfo = new OperateErrorInfo("",ErrorLevel.Error,dataId);
			operateErrorInfo.setMessage(message.toString());
			operationResult.addErrorInfo(operateErrorInfo);
		}
	}

	/**
	 * Loads the given users' partner-user rows that are not being deleted, splits each row's
	 * comma-separated usertype and merges the non-blank parts per user into a sorted set without
	 * duplicates; rows "2,1" and "1,,3" for one user give [1, 2, 3]. No matching rows gives an
	 * empty map.
	 */
	private Map<Long, TreeSet<String>> getExistsUserTypeMap(List<Long> userIds, List<Long> deleteBizpartnerUserIds) {
		QFilter userFilter = new QFilter(PROP_USER, "in", userIds);
		QFilter deleteBizpartnerFilter = new QFilter(PROP_ID, "not in", deleteBizpartnerUserIds);
		QFilter[] filters = new QFilter[] { userFilter,deleteBizpartnerFilter};
		String selectProperties = PROP_USER + ",usertype," + PROP_ENABLE;
		final DynamicObject[] bizPartnerObjArr = BusinessDataServiceHelper.load(ENTITY_BIZPARTNERUSER,
				selectProperties, filters);
		if (bizPartnerObjArr == null || bizPartnerObjArr.length == 0) {
			return new HashMap<Long, TreeSet<String>>(0);
		}
		Map<Long, TreeSet<String>> userTypeMap = new HashMap<Long, TreeSet<String>>(bizPartnerObjArr.length);
		for (DynamicObject bizPartnerObj : bizPartnerObjArr) {
			DynamicObject userObj = bizPartnerObj.getDynamicObject(PROP_USER);
			if (userObj != null) {
				final Long userId = (Long) userObj.getPkValue();
				// getOrDefault does not store the new set; the put below does, and only when
				// usertype is not blank, so a user whose other rows all have a blank usertype has
				// no entry.
				TreeSet<String> userTypeIds = userTypeMap.getOrDefault(userId, new TreeSet<String>());
				String userType = bizPartnerObj.getString("usertype");
				if (!StringUtils.isBlank(userType)) {
					String[] userTypeArr = userType.split(",");
					for (String userTypeId : userTypeArr) {
						if (StringUtils.isNotBlank(userTypeId)) {
							userTypeIds.add(userTypeId);
						}
					}
					userTypeMap.put(userId, userTypeIds);
				}
			}
		}
		return userTypeMap;
	}

	/**
	 * Selected rows that are flagged as admin.
	 */
	@Override
	public QFilter selectFilter(List<Object> ids) {
		QFilter filter = new QFilter("id", "in", ids);
        filter.and("isadmin", "=", Boolean.TRUE);
        return filter;
    }

	/**
	 * Rows of the given partners other than the selected ones.
	 */
	@Override
	public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
		final QFilter filter = getPartnerFilter(partnerIds);
        filter.and("id", "not in", ids);
        return filter;
    }

	/**
	 * Makes the first database row of each partner the admin and returns those rows; every list
	 * must hold at least one row, because get(0) is not checked, and an empty map gives an empty
	 * list.
	 */
	@Override
	public List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap,
													  Map<String, List<DynamicObject>> selectPartnerUserMap) {
		final Collection<List<DynamicObject>> values = dbPartnerUserMap.values();
		if (CollectionUtils.isEmpty(values)){
			return Collections.emptyList();
		}
		final int length = dbPartnerUserMap.size();
		final List<DynamicObject> updatePartners = new ArrayList<>(length);
		for (Map.Entry<String, List<DynamicObject>> entry : dbPartnerUserMap.entrySet()) {
			// 数据库的第一个默认作为管理员记录
			final DynamicObject newAdminPartner = entry.getValue().get(0);
			newAdminPartner.set("isadmin", Boolean.TRUE);
			updatePartners.add(newAdminPartner);
		}
		return updatePartners;
	}
}

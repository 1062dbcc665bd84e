/*
 * Helpers for business partner user types, which are kept as comma-separated id strings. They
 * parse a record's type field into a TreeSet, which removes duplicates and sorts lexically, so the
 * joined string is stable, e.g. "3,1,,3" becomes {"1","3"} and then "1,3". Other helpers add the
 * staff type for internal partners, collect the types held by all stored partner-user rows of
 * given users, and test whether a partner is internal or a user has the type with id "7".
 */
package kd.bos.permission.opplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BizPartnerUserUtils {

    public static final String TYPE = "type";
    public static final String USER_TYPE_SEPARATOR = ",";
    public static final String USER = "user";
    public static final String USER_TYPE = "usertype";
    public static final String USER_TYPES = "usertypes";
    public static final String ENTITY_BIZPARTNER_USER = "bos_bizpartneruser";
    /**
     * Added to a record's types only when both the internal-partner and the linked-user check
     * pass.
     */
    public static final String USER_TYPE_STAFF_ID = "1";

    /**
     * 返回字符串类型的usertype
     *
     * @param partnerUser
     * @return
     */
    public static String getUserType(DynamicObject partnerUser) {
        return parseUserTypeToString(getUserTypeSet(partnerUser));
    }

    /**
     * 返回字符串类型的usertype
     *
     * @param partnerUser
     * @return
     */
    public static String getUserType(DynamicObject partnerUser, boolean isInternalPartner, boolean isInternalUserType) {
        return parseUserTypeToString(getUserTypeSet(partnerUser, isInternalPartner, isInternalUserType));
    }

    /**
     * 值唯一并排好序的usertypeSet
     *
     * @param partnerUser
     * @return
     */
    public static TreeSet<String> getUserTypeSet(DynamicObject partnerUser) {
        Long staffTypeId = 1L;
        // The linked user is checked against staff type id 1 via UserUtils.checkUserType, and the
        // result is combined with isInternalPartner in the overload below.
        return getUserTypeSet(partnerUser, isInternalPartner(partnerUser), UserUtils.checkUserType(partnerUser.getDynamicObject(USER), staffTypeId));
    }

    /**
     * 根据业务伙伴用户数据和旗下人员信息获取该人员类型， 以便于排序和查询
     *
     * @param partnerUser               业务伙伴人员数据
     * @param isInternalPartner         是否内部业务伙伴
     * @param isInternalemployeeOrAdmin 是否内部员工类型
     * @return 去重并排好序的人员类型
     */
    public static TreeSet<String> getUserTypeSet(DynamicObject partnerUser, boolean isInternalPartner, boolean isInternalemployeeOrAdmin) {
        if (partnerUser == null) {
            // A null record yields an empty mutable set, which callers can still addAll into.
            return new TreeSet<>();
        }
        TreeSet<String> orderTypeSet = new TreeSet<>();
        String userType = partnerUser.getString(TYPE);
        if (userType != null) {
            // Blank pieces are dropped, e.g. "2,,5" gives {"2","5"}; ordering is by string, so
            // "10" sorts before "2".
            String[] types = userType.split(USER_TYPE_SEPARATOR);
            for (String type : types) {
                if (StringUtils.isNotBlank(type)) {
                    orderTypeSet.add(type);
                }
            }
        }
        if (isInternalPartner && isInternalemployeeOrAdmin) {
            orderTypeSet.add(USER_TYPE_STAFF_ID);
        }
        return orderTypeSet;
    }

    /**
     * 将set中的人员类型按照逗号为分割符拼成一个字符串
     *
     * @param userTypeSet 人员类型set集合
     * @return
     */
    public static String parseUserTypeToString(TreeSet<String> userTypeSet) {
        // Null and empty sets both join to an empty string.
        if (userTypeSet == null || userTypeSet.isEmpty()) {
            return "";
        }
        StringJoiner userTypeSj = new StringJoiner(USER_TYPE_SEPARATOR);
        for (String type : userTypeSet) {
            userTypeSj.add(type);
        }
        return userTypeSj.toString();
    }

    public static boolean isInternalPartner(DynamicObject partnerUser) {
       if(partnerUser == null) {
           return false;
       }
        // Internal means the partner's internal_company is set; a record without a bizpartner
        // counts as external.
        DynamicObject bizpartner = partnerUser.getDynamicObject("bizpartner");
        if (bizpartner == null) {
            return false;
        }
        try {
            return bizpartner.getDynamicObject("internal_company") != null;
        } catch (Exception e) {
            // When reading internal_company from the loaded partner throws, the partner is
            // reloaded from cache by pk and checked again.
            DynamicObject bizPartnerObj = BusinessDataServiceHelper.loadSingleFromCache(bizpartner.getPkValue(), "bd_bizpartner");
            return bizPartnerObj != null && bizPartnerObj.getDynamicObject("internal_company") != null;
        }
    }


    /**
     * 获取人员旗下包含其他业务伙伴用户所拥有的人员类型。
     *
     * @param userIds 人员id
     * @return key为人员id, value为其他业务伙伴的人员类型
     */
    public static Map<Long, TreeSet<String>> getOtherBizPartnerUserType(Collection<Long> userIds) {
        // An empty or null id list returns an empty map without querying.
        if (userIds == null || userIds.isEmpty()) {
            return new HashMap<>(0);
        }
        QFilter userFilter = new QFilter(USER, "in", userIds);
        QFilter[] filters = {userFilter};
        // Every stored bos_bizpartneruser row whose user is in the list is read, with only the
        // user and usertype fields.
        DynamicObjectCollection partnerUserObjCol = QueryServiceHelper.query(ENTITY_BIZPARTNER_USER, USER + "," + USER_TYPE, filters);
        if (CollectionUtils.isEmpty(partnerUserObjCol)) {
            return new HashMap<>(0);
        }
        Map<Long, TreeSet<String>> userTypeMap = new HashMap<>(partnerUserObjCol.size());
        for (DynamicObject partnerUserObj : partnerUserObjCol) {
            long userId = partnerUserObj.getLong(USER);
            TreeSet<String> userTypeSet = userTypeMap.get(userId);
            if (userTypeSet == null) {
                userTypeSet = new TreeSet<>();
                // The key is created before the blank check, so a user whose rows all have blank
                // types maps to an empty set rather than being absent.
                userTypeMap.put(userId, userTypeSet);
            }
            String userTypeStr = partnerUserObj.getString(USER_TYPE);
            if (StringUtils.isBlank(userTypeStr)) {
                continue;
            }
            String[] userTypeArr = userTypeStr.split(USER_TYPE_SEPARATOR);
            for (String userType : userTypeArr) {
                if (StringUtils.isNotBlank(userType)) {
                    userTypeSet.add(userType);
                }
            }
        }
        return userTypeMap;
    }
    
    /**
     * 判断管理员 只要有一个人员类型是“管理员”就返回true，否则返回false
     *
     * @param user 当前用户
     * @return 布尔值
     */
    public static boolean isAdmin(DynamicObject user){
        // Returns true at the first usertypes entry whose fbasedataid pk string is "7"; a null
        // user or an empty collection gives false.
        if(user == null){
            return false;
        }
        DynamicObjectCollection types = user.getDynamicObjectCollection(USER_TYPES);
        if(types == null || types.size() == 0){
            return false;
        }
        for (Iterator<DynamicObject> it = types.iterator(); it.hasNext();) {
            DynamicObject typeObject = it.next();
            DynamicObject userTypeObject = typeObject.getDynamicObject("fbasedataid");
            if("7".equals(userTypeObject.getPkValue().toString())) {
                return true;
            }
        }
        return false;
    }
}

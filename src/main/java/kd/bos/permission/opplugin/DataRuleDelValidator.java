/*
 * Blocks deletion of data rule records that are disabled or still referenced by user or role
 * assignments. validate first maps the records by primary key and reports the disabled rules. It
 * removes those rules from the map and rebuilds the id list, so the later checks see only the
 * rules that remain. Four reference queries follow: user by permission item, user by control
 * property, role by permission item and role by control property. Each query batch-loads the
 * objects named in its rows to print a readable reference path. The two role queries take their
 * SQL from getRolePermItemDataRulesSql and getRolePropDrSql, which switch table layouts, while
 * both user checks share one map of dimension type names.
 */
package kd.bos.permission.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Validator for data rule records. Problems are reported through addErrorMessage against the
 * record they concern, not by throwing. A record with several reference rows gets one message for
 * each row.
 */
public class DataRuleDelValidator extends AbstractValidator {
    /**
     * Passed as the third argument to each ResManager.loadKDString call in this class, to pick the
     * resource project that holds the localized messages.
     */
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    /**
     * Entity type numbers handed to BusinessDataServiceHelper.loadFromCache for batch loads. The
     * role checks pass the literal perm_role instead of a constant.
     */
    private static final String USER_MAIN_ENTITY_TYPE = "bos_user";

    private static final String BIZAPP_MAIN_ENTITY_TYPE = "bos_devportal_bizapp";

    private static final String ENTOBJ_MAIN_ENTITY_TYPE = "bos_entityobject";

    private static final String PERMITEM_MAIN_ENTITY_TYPE = "perm_permitem";

    /**
     * Field keys read from each loaded DynamicObject, so messages can print "number,name" pairs.
     */
    private static final String PROP_NUMBER = "number";

    private static final String PROP_NAME = "name";

    /**
     * Logs failures while resolving a control property's display name; such rows are skipped and
     * do not fail validation.
     */
    private static final Log logger = LogFactory.getLog(DataRuleDelValidator.class);

    @Override
    public void validate() {
        // Working set of records keyed by data rule id. Disabled rules are removed from it, and
        // each reference row later finds its record here through the drid value.
        Map<Long, ExtendedDataEntity> dataRuleIdAndObjMap = new HashMap<>(8);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // The cast expects a Long key. Records with a null or 0 id are skipped and so pass
            // every check here. If two records carry the same id, the later one replaces the
            // earlier, and only the later one can receive errors.
            Long billPkId = (Long) dataEntity.getBillPkId();
            if (billPkId == null || billPkId == 0) {
                continue;
            }
            dataRuleIdAndObjMap.put(billPkId, dataEntity);
        }

        // keySet is a live view of the map, so removing disabled rules from dataRuleIdAndObjMap
        // below also removes them from this set. The second getSqlList call depends on that.
        Set<Long> dataRuleIds = dataRuleIdAndObjMap.keySet();
        // 得到要删除的数据规则id
        String sbDataRuleIds = ListUtil.getSqlList(dataRuleIds);
        // Finds which candidate rules have fenable = '0'. The text from getSqlList is spliced
        // directly inside IN( ).
        StringBuilder queryDisabledDR = new StringBuilder();
        queryDisabledDR.append("select fid from t_perm_datarule where fenable = '0' and fid in( ");
        queryDisabledDR.append(sbDataRuleIds);
        queryDisabledDR.append(" ) ");

        // Collects the fid of every matched row. getLong returns a primitive that is boxed, so the
        // list holds no nulls.
        List<Long> disabledDataRuleIds =
                DB.query(DBRoute.permission, queryDisabledDR.toString(), new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> resultList = new ArrayList<>(8);
                        while (rs.next()) {
                            Long fid = rs.getLong("fid");
                            resultList.add(fid);
                        }
                        return resultList;
                    }
                });

        // Each disabled rule gets the "disabled cannot be deleted" message and leaves the map. For
        // example, candidates {101, 102} with 102 disabled leave {101} for the reference checks,
        // so a disabled rule never also collects reference errors.
        for (Long dataRuleId : disabledDataRuleIds) {
            String errorInfo =
                    ResManager.loadKDString("删除失败，“禁用”状态的“数据规则方案”不允许删除。", "DataRuleDelValidator_0", SYSTEM_TYPE);
            addErrorMessage(dataRuleIdAndObjMap.remove(dataRuleId), errorInfo);
        }

        // 重新获取需要删除的数据规则id
        sbDataRuleIds = ListUtil.getSqlList(dataRuleIds);

        // If every candidate was disabled, or none had a usable id, nothing is left to check and
        // the reference queries are skipped.
        if (CollectionUtils.isEmpty(dataRuleIdAndObjMap)) {
            return;
        }

        // 业务实体标识和名称
        Map<String, String> dimEntInfoMap = new HashMap<>(8);

        // 用户分配数据规则
        StringBuilder queryUserPermItemDataRules = new StringBuilder()
                .append("select a.fuserid userid, a.fdimid dimobjid, a.fdimtype dimtypeentnum, ")
                .append(" a.fappid appid, a.fentitynum entitynum, a.fpermitemid permitemid, a.fdataruleid drid ")
                .append(" from t_perm_userdatarule a ")
                .append(" inner join t_perm_datarule b on b.fid = a.fdataruleid ").append(" where b.fid in(")
                .append(sbDataRuleIds).append(")");

        // Each row becomes an Object[7] holding: 0 user id, 1 dimension object id, 2 dimension
        // entity type, 3 app id, 4 entity number, 5 permission item id, 6 data rule id. The loops
        // below read these positions by index, so this layout and the select aliases must stay in
        // step.
        List<Object[]> userPermItemDrResultList =
                DB.query(DBRoute.permission, queryUserPermItemDataRules.toString(), new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> resultList = new ArrayList<>(8);
                        while (rs.next()) {
                            Long userId = rs.getLong("userid");
                            Long dimObjId = rs.getLong("dimobjid");
                            String dimEntNum = rs.getString("dimtypeentnum");
                            String appId = rs.getString("appid");
                            String entNum = rs.getString("entitynum");
                            String permItemId = rs.getString("permitemid");
                            Long dataRuleId = rs.getLong("drid");

                            Object[] resultArr = new Object[7];
                            resultArr[0] = userId;
                            resultArr[1] = dimObjId;
                            resultArr[2] = dimEntNum;
                            resultArr[3] = appId;
                            resultArr[4] = entNum;
                            resultArr[5] = permItemId;
                            resultArr[6] = dataRuleId;

                            resultList.add(resultArr);
                        }

                        return resultList;
                    }

                });

        // Ids are first gathered into sets so that each kind of object is loaded once in a batch
        // rather than once per row.
        if (!CollectionUtils.isEmpty(userPermItemDrResultList)) {
            // 用户id
            Set<Long> userIds = new HashSet<>(8);
            // 业务对象标识
            Set<String> dimEntNums = new HashSet<>(8);
            // 应用id
            Set<String> appIds = new HashSet<>(8);
            // 实体id
            Set<String> entNums = new HashSet<>(8);
            // 权限项id
            Set<String> permItemIds = new HashSet<>(8);
            // 维度类型 -> 维度集合
            Map<String, List<Long>> dimObjInfoMap = new HashMap<>(8);

            // One pass fills the id sets and groups dimension ids by dimension entity type,
            // because loadFromCache loads a single entity type per call.
            for (Object[] resultArr : userPermItemDrResultList) {
                userIds.add((Long) resultArr[0]);
                dimEntNums.add((String) resultArr[2]);
                appIds.add((String) resultArr[3]);
                entNums.add((String) resultArr[4]);
                permItemIds.add((String) resultArr[5]);

                dimObjInfoMap.computeIfAbsent((String) resultArr[2], (s) -> new ArrayList<>(8)).add((Long) resultArr[1]);
            }

            // Resolves each dimension type's display name once. Empty type numbers are skipped,
            // and types already in dimEntInfoMap are not looked up again.
            for (String dimEntNum : dimEntNums) {
                if (StringUtils.isEmpty(dimEntNum) || StringUtils.isNotEmpty(dimEntInfoMap.get(dimEntNum))) {
                    continue;
                }

                String dimEntName = EntityMetadataCache.getDataEntityType(dimEntNum).getDisplayName().getLocaleValue();

                dimEntInfoMap.put(dimEntNum, dimEntName);
            }

            // 加载维度信息
            Map<Object, DynamicObject> dimObjInfoMapLoadFromDb = new HashMap<>(8);
            // Loads the dimension objects type by type and merges them into one map keyed by id
            // alone, which is how each row finds its object through slot 1.
            for (Map.Entry<String, List<Long>> entry : dimObjInfoMap.entrySet()) {
                // 业务对象标识
                String dimEntNum = entry.getKey();
                // ids
                List<Long> dimObjIdList = entry.getValue();
                dimObjInfoMapLoadFromDb.putAll(this.loadDimInfo(dimObjIdList, dimEntNum));
            }

            // 加载用户信息
            Map<Object, DynamicObject> userInfoMap = BusinessDataServiceHelper.loadFromCache(userIds.toArray(), USER_MAIN_ENTITY_TYPE);
            // 加载应用信息
            Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(appIds.toArray(), BIZAPP_MAIN_ENTITY_TYPE);
            // 加载实体信息
            Map<Object, DynamicObject> entInfoMap = BusinessDataServiceHelper.loadFromCache(entNums.toArray(), ENTOBJ_MAIN_ENTITY_TYPE);
            // 加载权限项信息
            Map<Object, DynamicObject> permItemInfoMap = BusinessDataServiceHelper.loadFromCache(permItemIds.toArray(), PERMITEM_MAIN_ENTITY_TYPE);

            // A row yields a message only when its user, dimension, app, entity and permission
            // item are all found. If any lookup misses, the row is skipped and adds no error, so
            // that reference alone does not block deletion.
            for (Object[] resultArr : userPermItemDrResultList) {
                DynamicObject userObj = userInfoMap.get(resultArr[0]);
                if (userObj == null) {
                    continue;
                }

                DynamicObject dimObj = dimObjInfoMapLoadFromDb.get(resultArr[1]);
                if (dimObj == null) {
                    continue;
                }

                DynamicObject appObj = appInfoMap.get(resultArr[3]);
                if (appObj == null) {
                    continue;
                }

                DynamicObject entObj = entInfoMap.get(resultArr[4]);
                if (entObj == null) {
                    continue;
                }

                DynamicObject permItemObj = permItemInfoMap.get(resultArr[5]);
                if (permItemObj == null) {
                    continue;
                }
                // Fills the six template slots in order: the user's name, the dimension type name,
                // then "number,name" for the dimension, app, entity and permission item.
                StringBuilder sbRefRouteInfo = new StringBuilder().append(String.format(ResManager.loadKDString(
                                "用户分配数据规则下存在引用。引用路径：[用户(%1$s) - %2$s(%3$s) - 应用(%4$s) - 实体(%5$s) - 权限项(%6$s)]。",
                                "DataRuleDelValidator_1", SYSTEM_TYPE), userObj.getString(PROP_NAME),
                        dimEntInfoMap.get(resultArr[2]), dimObj.get(PROP_NUMBER) + "," + dimObj.get(PROP_NAME),
                        appObj.get(PROP_NUMBER) + "," + appObj.get(PROP_NAME),
                        entObj.get(PROP_NUMBER) + "," + entObj.get(PROP_NAME),
                        permItemObj.get(PROP_NUMBER) + "," + permItemObj.get(PROP_NAME)));

                // Wraps the path in the outer "cannot be deleted" template. The record for slot 6
                // is always in the map, because the query only matches rule ids taken from the
                // remaining keys.
                String errorInfo = String.format(
                        ResManager.loadKDString("存在引用不能被删除， %s", "DataRuleDelValidator_2", SYSTEM_TYPE),
                        sbRefRouteInfo.toString());
                addErrorMessage(dataRuleIdAndObjMap.get(resultArr[6]), errorInfo);
            }
        }

        // 用户分配控制字段数据规则
        StringBuilder queryUserPropDataRules = new StringBuilder()
                .append("select a.fuserid userid, a.fdimid dimobjid, a.fdimtype dimtypeentnum, ")
                .append(" a.fappid appid, a.fentitynum entitynum, a.fpropkey propkey, a.fdataruleid drid  ")
                .append(" from t_perm_userdatarule_prop a ")
                .append(" inner join t_perm_datarule b on b.fid = a.fdataruleid  ").append(" where b.fid in(")
                .append(sbDataRuleIds).append(")");

        // Same seven-slot layout as the permission item query, except that slot 5 holds the
        // control property key.
        List<Object[]> userPropDrResultList =
                DB.query(DBRoute.permission, queryUserPropDataRules.toString(), new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> resultList = new ArrayList<>(8);
                        while (rs.next()) {
                            Long userId = rs.getLong("userid");
                            Long dimObjId = rs.getLong("dimobjid");
                            String dimEntNum = rs.getString("dimtypeentnum");
                            String appId = rs.getString("appid");
                            String entNum = rs.getString("entitynum");
                            String propkey = rs.getString("propkey");
                            Long dataRuleId = rs.getLong("drid");

                            Object[] resultArr = new Object[7];
                            resultArr[0] = userId;
                            resultArr[1] = dimObjId;
                            resultArr[2] = dimEntNum;
                            resultArr[3] = appId;
                            resultArr[4] = entNum;
                            resultArr[5] = propkey;
                            resultArr[6] = dataRuleId;

                            resultList.add(resultArr);
                        }
                        return resultList;
                    }

                });

        // Mirrors the permission item block but has no permission item lookup. dimEntInfoMap is
        // shared, so dimension type names resolved above are reused here.
        if (!CollectionUtils.isEmpty(userPropDrResultList)) {
            // 用户id
            Set<Long> userIds = new HashSet<>(8);
            // 业务对象标识
            Set<String> dimEntNums = new HashSet<>(8);
            // 应用id
            Set<String> appIds = new HashSet<>(8);
            // 实体id
            Set<String> entNums = new HashSet<>(8);
            // 维度类型 -> 维度id集合
            Map<String, List<Long>> dimObjInfoMap = new HashMap<>();

            // Groups dimension ids by type, as in the block above, for per-type batch loading.
            for (Object[] resultArr : userPropDrResultList) {
                userIds.add((Long) resultArr[0]);
                dimEntNums.add((String) resultArr[2]);
                appIds.add((String) resultArr[3]);
                entNums.add((String) resultArr[4]);

                // 维度类型 -> 维度id集合
                dimObjInfoMap.computeIfAbsent((String) resultArr[2], (s) -> new ArrayList<>(8)).add((Long) resultArr[1]);
            }

            for (String dimEntNum : dimEntNums) {
                if (StringUtils.isEmpty(dimEntNum) || StringUtils.isNotEmpty(dimEntInfoMap.get(dimEntNum))) {
                    continue;
                }

                String dimEntName = EntityMetadataCache.getDataEntityType(dimEntNum).getDisplayName().getLocaleValue();

                dimEntInfoMap.put(dimEntNum, dimEntName);
            }

            // 加载维度信息
            Map<Object, DynamicObject> dimObjInfoMapLoadFromDb = new HashMap<>(8);
            // Per-type dimension loads are merged into one map keyed by id, as in the permission
            // item block.
            for (Map.Entry<String, List<Long>> entry : dimObjInfoMap.entrySet()) {
                // 业务对象标识
                String dimEntNum = entry.getKey();
                // ids
                List<Long> dimObjIdList = entry.getValue();
                dimObjInfoMapLoadFromDb.putAll(this.loadDimInfo(dimObjIdList, dimEntNum));
            }

            // 加载用户信息
            Map<Object, DynamicObject> userInfoMap = BusinessDataServiceHelper.loadFromCache(userIds.toArray(), USER_MAIN_ENTITY_TYPE);
            // 加载应用信息
            Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(appIds.toArray(), BIZAPP_MAIN_ENTITY_TYPE);
            // 加载实体信息
            Map<Object, DynamicObject> entInfoMap = BusinessDataServiceHelper.loadFromCache(entNums.toArray(), ENTOBJ_MAIN_ENTITY_TYPE);

            // Uses the same skip rules as the permission item rows, and also skips rows whose
            // property key is empty.
            for (Object[] resultArr : userPropDrResultList) {
                DynamicObject userObj = userInfoMap.get(resultArr[0]);
                if (userObj == null) {
                    continue;
                }

                DynamicObject dimObj = dimObjInfoMapLoadFromDb.get(resultArr[1]);
                if (dimObj == null) {
                    continue;
                }

                DynamicObject appObj = appInfoMap.get(resultArr[3]);
                if (appObj == null) {
                    continue;
                }

                DynamicObject entObj = entInfoMap.get(resultArr[4]);
                if (entObj == null) {
                    continue;
                }
                String propKey = (String) resultArr[5];
                if (StringUtils.isEmpty(propKey)) {
                    continue;
                }
                // The property's display name comes from the entity type's metadata. If the lookup
                // or the name access throws, the error is logged and the row adds no message.
                String propName = "";
                try {
                    IDataEntityProperty findProperty =
                            EntityMetadataCache.getDataEntityType((String) resultArr[4]).findProperty(propKey);
                    propName = findProperty.getDisplayName().getLocaleValue();
                } catch (Exception e) {
                    logger.error(e);
                    continue;
                }

                // The last slot prints the raw property key next to its resolved display name as
                // "key,name".
                StringBuilder sbRefRouteInfo = new StringBuilder().append(String.format(ResManager.loadKDString(
                                "用户分配数据规则下存在引用。引用路径：[用户(%1$s) - %2$s(%3$s) - 应用(%4$s) - 实体(%5$s) - 属性(%6$s)]。",
                                "DataRuleDelValidator_3", SYSTEM_TYPE), userObj.getString(PROP_NAME),
                        dimEntInfoMap.get(resultArr[2]), dimObj.get(PROP_NUMBER) + "," + dimObj.get(PROP_NAME),
                        appObj.get(PROP_NUMBER) + "," + appObj.get(PROP_NAME),
                        entObj.get(PROP_NUMBER) + "," + entObj.get(PROP_NAME),
                        propKey + "," + propName));

                // Wraps the path in the outer template under its own resource key and reports it
                // on the record for slot 6.
                String errorInfo = String.format(
                        ResManager.loadKDString("存在引用不能被删除，%s", "DataRuleDelValidator_4", SYSTEM_TYPE),
                        sbRefRouteInfo.toString());
                addErrorMessage(dataRuleIdAndObjMap.get(resultArr[6]), errorInfo);
            }
        }

        // 角色分配权限项数据规则
        StringBuilder queryRolePermItemDataRules = this.getRolePermItemDataRulesSql(sbDataRuleIds);

        // Role rows use a five-slot layout: 0 role id, 1 app id, 2 entity number, 3 permission
        // item id, 4 data rule id. Both SQL forms from getRolePermItemDataRulesSql alias their
        // columns to the names read here.
        List<Object[]> rolePermItemDrResultList =
                DB.query(DBRoute.permission, queryRolePermItemDataRules.toString(), new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> resultList = new ArrayList<>(8);
                        while (rs.next()) {
                            String roleId = rs.getString("roleid");
                            String appId = rs.getString("appid");
                            String entNum = rs.getString("entitynum");
                            String permItemId = rs.getString("permitemid");
                            Long dataRuleId = rs.getLong("drid");

                            Object[] resultArr = new Object[5];
                            resultArr[0] = roleId;
                            resultArr[1] = appId;
                            resultArr[2] = entNum;
                            resultArr[3] = permItemId;
                            resultArr[4] = dataRuleId;

                            resultList.add(resultArr);
                        }
                        return resultList;
                    }

                });

        // Role references carry no dimension, so only roles, apps, entities and permission items
        // are batch-loaded.
        if (!CollectionUtils.isEmpty(rolePermItemDrResultList)) {
            // 角色id
            Set<String> roleIds = new HashSet<>(8);
            // 应用id
            Set<String> appIds = new HashSet<>(8);
            // 实体id
            Set<String> entNums = new HashSet<>(8);
            // 权限项id
            Set<String> permItemIds = new HashSet<>(8);
            for (Object[] resultArr : rolePermItemDrResultList) {
                roleIds.add((String) resultArr[0]);
                appIds.add((String) resultArr[1]);
                entNums.add((String) resultArr[2]);
                permItemIds.add((String) resultArr[3]);
            }

            // 加载角色信息
            Map<Object, DynamicObject> roleInfoMap = BusinessDataServiceHelper.loadFromCache(roleIds.toArray(), "perm_role");
            // 加载应用信息
            Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(appIds.toArray(), BIZAPP_MAIN_ENTITY_TYPE);
            // 加载实体信息
            Map<Object, DynamicObject> entInfoMap = BusinessDataServiceHelper.loadFromCache(entNums.toArray(), ENTOBJ_MAIN_ENTITY_TYPE);
            // 加载权限项信息
            Map<Object, DynamicObject> permItemInfoMap = BusinessDataServiceHelper.loadFromCache(permItemIds.toArray(), PERMITEM_MAIN_ENTITY_TYPE);

            // Rows whose role, app, entity or permission item is not found are skipped without
            // adding an error.
            for (Object[] resultArr : rolePermItemDrResultList) {
                DynamicObject roleObj = roleInfoMap.get(resultArr[0]);
                if (roleObj == null) {
                    continue;
                }

                DynamicObject appObj = appInfoMap.get(resultArr[1]);
                if (appObj == null) {
                    continue;
                }

                DynamicObject entObj = entInfoMap.get(resultArr[2]);
                if (entObj == null) {
                    continue;
                }

                DynamicObject permItemObj = permItemInfoMap.get(resultArr[3]);
                if(permItemObj==null){
                    continue;
                }
                // The role is printed as "number,name", whereas the user checks print only the
                // user's name.
                StringBuilder sbRefRouteInfo = new StringBuilder().append(String.format(ResManager.loadKDString(
                                "引用路径：角色(%1$s) - 应用(%2$s) - 实体(%3$s) - 权限项(%4$s)。", "DataRuleDelValidator_5",
                                SYSTEM_TYPE), roleObj.getString(PROP_NUMBER) + "," + roleObj.getString(PROP_NAME),
                        appObj.get(PROP_NUMBER) + "," + appObj.get(PROP_NAME),
                        entObj.get(PROP_NUMBER) + "," + entObj.get(PROP_NAME),
                        permItemObj.get(PROP_NUMBER) + "," + permItemObj.get(PROP_NAME)));

                // The record is fetched first because the message opens with its bill number and
                // the role's number, then adds the path.
                ExtendedDataEntity extendedDataEntity = dataRuleIdAndObjMap.get(resultArr[4]);
                String errorInfo = String.format(ResManager.loadKDString(
                                "%1$s：存在引用不能被删除，该“数据规则方案”被通用角色（编码：%2$s）所引用。%3$s", "DataRuleDelValidator_6", SYSTEM_TYPE),
                        extendedDataEntity.getBillNo(), roleObj.getString(PROP_NUMBER), sbRefRouteInfo.toString());
                addErrorMessage(extendedDataEntity, errorInfo);
            }
        }

        // 角色分配控制字段数据规则
        StringBuilder queryRolePropDataRules = this.getRolePropDrSql(sbDataRuleIds);

        // Same five-slot layout as the role permission item rows, except that slot 3 holds the
        // property key.
        List<Object[]> rolePropDrResultList =
                DB.query(DBRoute.permission, queryRolePropDataRules.toString(), new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> resultList = new ArrayList<>(8);

                        while (rs.next()) {
                            String roleId = rs.getString("roleid");
                            String appId = rs.getString("appid");
                            String entNum = rs.getString("entitynum");
                            String propKey = rs.getString("propkey");
                            Long dataRuleId = rs.getLong("drid");

                            Object[] resultArr = new Object[5];
                            resultArr[0] = roleId;
                            resultArr[1] = appId;
                            resultArr[2] = entNum;
                            resultArr[3] = propKey;
                            resultArr[4] = dataRuleId;

                            resultList.add(resultArr);
                        }
                        return resultList;
                    }

                });

        // Only roles, apps and entities are batch-loaded; each row's property name is resolved
        // from metadata.
        if (!CollectionUtils.isEmpty(rolePropDrResultList)) {
            // 角色id
            Set<String> roleIds = new HashSet<>(8);
            // 应用id
            Set<String> appIds = new HashSet<>(8);
            // 实体id
            Set<String> entNums = new HashSet<>(8);

            for (Object[] resultArr : rolePropDrResultList) {
                roleIds.add((String) resultArr[0]);
                appIds.add((String) resultArr[1]);
                entNums.add((String) resultArr[2]);
            }

            // 加载角色信息
            Map<Object, DynamicObject> roleInfoMap = BusinessDataServiceHelper.loadFromCache(roleIds.toArray(), "perm_role");
            // 加载应用信息
            Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(appIds.toArray(), BIZAPP_MAIN_ENTITY_TYPE);
            // 加载实体信息
            Map<Object, DynamicObject> entInfoMap = BusinessDataServiceHelper.loadFromCache(entNums.toArray(), ENTOBJ_MAIN_ENTITY_TYPE);

            // Rows missing a role, app or entity, or with an empty property key, are skipped
            // without adding an error.
            for (Object[] resultArr : rolePropDrResultList) {
                DynamicObject roleObj = roleInfoMap.get(resultArr[0]);
                if (roleObj == null) {
                    continue;
                }

                DynamicObject appObj = appInfoMap.get(resultArr[1]);
                if (appObj == null) {
                    continue;
                }

                DynamicObject entObj = entInfoMap.get(resultArr[2]);
                if (entObj == null) {
                    continue;
                }

                String propKey = (String) resultArr[3];
                if (StringUtils.isEmpty(propKey)) {
                    continue;
                }

                String propName = "";
                // If resolving the property's display name throws, the error is logged and the row
                // is skipped, as in the user property check.
                try {
                    IDataEntityProperty findProperty =
                            EntityMetadataCache.getDataEntityType((String) resultArr[2]).findProperty(propKey);
                    propName = findProperty.getDisplayName().getLocaleValue();
                } catch (Exception e) {
                    logger.error(e);
                    continue;
                }

                // The path lists the role, app and entity as "number,name" and the property as
                // "key,name".
                StringBuilder sbRefRouteInfo = new StringBuilder().append(String.format(ResManager.loadKDString("引用路径：" + "[角色(%1$s) - 应用(%2$s) - 实体(%3$s) - 属性(%4$s)。", "DataRuleDelValidator_7", SYSTEM_TYPE), roleObj.getString(PROP_NUMBER) + "," + roleObj.getString(PROP_NAME), appObj.get(PROP_NUMBER) + "," + appObj.get(PROP_NAME), entObj.get(PROP_NUMBER) + "," + entObj.get(PROP_NAME), propKey + "," + propName));

                // Reuses the DataRuleDelValidator_6 message of the role permission item check, so
                // both role cases read the same apart from the path.
                ExtendedDataEntity extendedDataEntity = dataRuleIdAndObjMap.get(resultArr[4]);
                String errorInfo = String.format(ResManager.loadKDString("%1$s：存在引用不能被删除，该“数据规则方案”被通用角色（编码：%2$s）所引用。%3$s", "DataRuleDelValidator_6", SYSTEM_TYPE), extendedDataEntity.getBillNo(), roleObj.getString(PROP_NUMBER), sbRefRouteInfo.toString());
                addErrorMessage(extendedDataEntity, errorInfo);
            }
        }
    }

    /**
     * Builds the role control-property reference query. With the new role data rule model, the
     * references are read directly from t_perm_roledatarule_prop. Otherwise they are reached by
     * joining role rule sets through set entries to the rule and its property rows. Both forms
     * alias roleid, appid, entitynum, propkey and drid, which the handler reads by name.
     */
    private StringBuilder getRolePropDrSql(String sbDataRuleIds) {
        // The model flag is read on each call, so each validation run uses whichever layout is
        // active at that time.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        StringBuilder sql = null;
        if (hasEnableRoleDataRuleNewModel) {
            sql = new StringBuilder()
                    .append("select rdrp.froleid roleid , rdrp.fappid appid, rdrp.fentitynum entitynum, ")
                    .append("rdrp.fpropkey propkey, rdrp.fdataruleid drid ")
                    .append("from t_perm_roledatarule_prop rdrp                                         ")
                    .append("where rdrp.fdataruleid in(").append(sbDataRuleIds).append(")");
        } else {
            sql = new StringBuilder()
                    .append("select rdrs.froleid roleid , drse.fbizappid appid, drse.fentitynum entitynum, ")
                    .append("drp.fpropkey propkey, drp.fdataruleid drid ")
                    .append("from t_perm_roledatarules rdrs                                           ")
                    .append("inner join t_perm_datarules_entry drse on(rdrs.fdatarulesid = drse.fid)  ")
                    .append("inner join t_perm_datarule dr on(drse.fdataruleid = dr.fid)              ")
                    .append("inner join t_perm_datarule_prop drp on(drp.fid = dr.fid)                 ")
                    .append("where drp.fdataruleid in(").append(sbDataRuleIds).append(")");
        }
        return sql;
    }

    /**
     * Builds the role permission-item reference query. With the new model it reads
     * t_perm_roledatarule directly. Otherwise it joins role rule sets, set entries, the rule and
     * its entry rows, filtering on the entry's rule id. Both forms expose roleid, appid,
     * entitynum, permitemid and drid.
     */
    private StringBuilder getRolePermItemDataRulesSql(String sbDataRuleIds) {
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        StringBuilder sql = null;
        if (hasEnableRoleDataRuleNewModel) {
            sql = new StringBuilder()
                    .append("select rdr.froleid roleid, rdr.fappid appid, rdr.fentitynum entitynum, ")
                    .append("rdr.fpermitemid permitemid, rdr.fdataruleid drid ")
                    .append("from t_perm_roledatarule rdr                                          ")
                    .append("where rdr.fdataruleid in(").append(sbDataRuleIds).append(")");
        } else {
            sql = new StringBuilder()
                    .append("select rdrs.froleid roleid, drse.fbizappid appid, drse.fentitynum entitynum, ")
                    .append("dre.fpermitemid permitemid, dre.fdataruleid drid ")
                    .append("from t_perm_roledatarules rdrs                                          ")
                    .append("inner join t_perm_datarules_entry drse on(rdrs.fdatarulesid = drse.fid) ")
                    .append("inner join t_perm_datarule dr on(drse.fdataruleid = dr.fid)             ")
                    .append("inner join t_perm_datarule_entry dre on(dr.fid = dre.fid)               ")
                    .append("where dre.fdataruleid in(").append(sbDataRuleIds).append(")");
        }
        return sql;
    }

    /**
     * Batch-loads dimension objects of one entity type through the cache. validate looks up the
     * returned entries by dimension id.
     */
    private Map<Object, DynamicObject> loadDimInfo(List<Long> dimObjIdList, String dimEntNum) {
        return BusinessDataServiceHelper.loadFromCache(dimObjIdList.toArray(), dimEntNum);
    }



}

/*
 * Validates user-role deletions by rejecting rows whose user or dimension lies outside the current
 * administrator's scope. validate indexes the entities by bill primary key. delPermCheck then
 * queries perm_userrole_multype for each key's user id and dimension type and id, and reads
 * precomputed context from the option variables: row numbers, the admin's user scope,
 * permission-control types and per-type permission results. checkUserRange runs first, then
 * checkDimManageRange. Each falls back to a live service call when its precomputed data is
 * missing, and marks every offending entity with a "row N" bill number and an error message. Any
 * exception inside the checks is logged and replaced by a generic KDBizException.
 */
package kd.bos.permission.opplugin.validator.del.userrole;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 删除校验
 */
public class UserRoleDelValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(UserRoleDelValidator.class);

    /**
     * Falls back to an empty map when the option carries no variables, so the lookups below return
     * null instead of failing on a null map.
     */
    private Map<String,String> getOptionVariables(){
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8):variables;
        return variables;
    }

    /**
     * 构建错误信息，并赋值到错误数据实体中
     */
    @Override
    public void validate() {
        // Builds a map from bill primary key to entity. Null entities and those with a null or
        // empty key are skipped, and for a duplicate key the later entity wins.
        Map<String, ExtendedDataEntity> extDataEntityMap = new HashMap<>(8);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            if (null == extendedDataEntity) {
                continue;
            }
            Object billPkIdObj = extendedDataEntity.getBillPkId();
            if (null == billPkIdObj) {
                continue;
            }
            String billPkId = (String) billPkIdObj;
            if (StringUtils.isEmpty(billPkId)) {
                continue;
            }
            extDataEntityMap.put(billPkId, extendedDataEntity);
        }
        // Any failure in the checks, including JSON parsing of the variables, surfaces only as a
        // fixed message. The cause is kept only in the log.
        try {
            // 删除权限检查
            delPermCheck(extDataEntityMap);

        } catch (Exception e) {
            log.error("UserRoleDelValidator.validate error.",e);
            throw new KDBizException("UserRoleDelValidator.validate error.");
        }
    }

    /**
     * 删除权限检查
     */
    private void delPermCheck(Map<String, ExtendedDataEntity> extDataEntityMap) throws Exception {
        // Returns before querying when no usable key exists, so the IN filter is never built from
        // an empty set.
        Set<String> billPkIdSet = new HashSet<>(extDataEntityMap.keySet());
        if (null == billPkIdSet || billPkIdSet.isEmpty()) {
            return;
        }
        // 数据库中存储的  当前要删除的数据表记录id》用户id
        Map<String, Long> billPkIdUserIdMap = new HashMap<>(8);
        // 数据库中存储的  当前要删除的数据表记录id》维度实体类对象
        Map<String, Dim> billPkIdDimMap = new HashMap<>(8);
        // 要删除的数据表记录id查询数据库表记录
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserRoleDelValidator.delPermCheck", "perm_userrole_multype",
                "id,user_id, itemclasstypefield, itemclass_id", new QFilter[]{new QFilter("id", "in", billPkIdSet)}, "")) {
            // Rows returned for ids that have no entity in the map are ignored.
            while (ds.hasNext()) {
                Row row = ds.next();

                // 要删除的数据表ID
                String id = row.getString("id");
                // 当前要删除的id的数据实体类对象
                ExtendedDataEntity extendedDataEntity = extDataEntityMap.get(id);
                if (null == extendedDataEntity) {
                    continue;
                }
                // 要删除的数据表id
                Object billPkIdObj = extendedDataEntity.getBillPkId();
                if (null == billPkIdObj) {
                    continue;
                }
                String billPkId = (String) billPkIdObj;
                if (StringUtils.isEmpty(billPkId)) {
                    continue;
                }

                // A null or zero user id means the row has no user, so it is left out of the
                // user-range check.
                Long userId = row.getLong("user_id");
                if (null != userId && !Objects.equals(0L,userId)) {
                    // 要删除数据id》用户
                    billPkIdUserIdMap.put(billPkId, userId);
                }

                String dimType = row.getString("itemclasstypefield");
                Long dimId = row.getLong("itemclass_id");
                // A dimension is recorded only when its type is non-empty and its id is positive.
                // Rows without one skip the dimension check.
                if (!StringUtils.isEmpty(dimType) && null != dimId && dimId > 0) {
                    // 要删除数据id》维度实体对象
                    billPkIdDimMap.put(billPkId, new Dim(dimType, dimId, false));
                }
            }
        }

        // 当前操作用户id
        long currUserId = RequestContext.get().getCurrUserId();
        // 所有参数信息集合
        Map<String, String> variables = getOptionVariables();
        //数据主键》行号
        String permPkRowNumMapStr = variables.get("permPkRowNumMap");
        // The row-number map is parsed without an empty fallback, so the caller is expected to
        // supply "permPkRowNumMap". The two checks run in order on the same entities, so one row
        // can collect both a user error and a dimension error.
        Map<String, Integer> permPkRowNumMap = new ObjectMapper().readValue(permPkRowNumMapStr, new TypeReference<HashMap<String, Integer>>() {
        });
        //管理员是否管辖全部人员
        String adminChargeUser_allUserStr = variables.get("adminChargeUser_allUser");
        //行政组织管理范围人员id集合
        String adminChargeUser_userIDsStr = variables.get("adminChargeUser_userIDs");
        //校验当前数据要删除的用户是否存在  行政组织管理范围人员id集合中
        checkUserRange(billPkIdUserIdMap, currUserId, permPkRowNumMap, adminChargeUser_allUserStr, adminChargeUser_userIDsStr);

        // 校验当前字数据要删除的维度实体信息是否在，当前用户管理员维度管理权限之下
        // 所有维度实体信息
        String permCtrlTypeMapStr = variables.get("permCtrlTypeMap");
        //维度实体编码> 实体权限返回值对象
        String dimHasPermDimResultMapStr = variables.get("dimHasPermDimResultMap");
        //校验维度管理权限
        checkDimManageRange(billPkIdDimMap, currUserId, permPkRowNumMap, permCtrlTypeMapStr, dimHasPermDimResultMapStr);

    }

    /**
     * 校验维度管理权限
     */
    private void checkDimManageRange(Map<String, Dim> billPkIdDimMap, long currUserId, Map<String, Integer> permPkRowNumMap,
                                     String permCtrlTypeMapStr, String dimHasPermDimResultMapStr) throws Exception {
        // No row carried a dimension, so there is nothing to check.
        if (null == billPkIdDimMap || billPkIdDimMap.isEmpty()) {
            return;
        }
        // 本次要删除的数据对应的维度值
        Set<Dim> want2DelDimSet = billPkIdDimMap.values().stream().collect(Collectors.toSet());
        if (null == want2DelDimSet || want2DelDimSet.isEmpty()) {
            return;
        }
        // 本次要删除的数据对应的维度类型》维度id
        Map<String, Set<Long>> want2DelDimTypeIdSetMap = new HashMap<>(8);
        // Groups the distinct dimensions by type. For example, (typeA,5), (typeA,7) and (typeB,5)
        // become {typeA:[5,7], typeB:[5]}, which allows one permission query per type.
        for (Dim dim : want2DelDimSet) {
            String dimType = dim.getDimType();
            Long dimId = dim.getDimId();
            if (StringUtils.isEmpty(dimType) || null == dimId || Objects.equals(0L,dimId)) {
                continue;
            }
            want2DelDimTypeIdSetMap.computeIfAbsent(dim.getDimType(), k -> new HashSet<>(8)).add(dim.getDimId());
        }
        if (null == want2DelDimTypeIdSetMap || want2DelDimTypeIdSetMap.isEmpty()) {
            return;
        }

        // 要删除数据》维度类型》维度id》提示信息
        Map<String, Map<Long, String>> dimErrorMsgMap = new HashMap<>(8);

        // 所有维度类型值
        // 维度编码》维度实体对象
        Map<String, PermCtrlType> permCtrlTypeMap = StringUtils.isEmpty(permCtrlTypeMapStr) ? IsoDimHelper.getEntPermCtrlTypeMap(null) :
                new ObjectMapper().readValue(permCtrlTypeMapStr, new TypeReference<HashMap<String, PermCtrlType>>() {
                });
        // When the variable is empty, types come from IsoDimHelper. A null result becomes an empty
        // map, so type-name lookups below yield "".
        permCtrlTypeMap = null == permCtrlTypeMap ? new HashMap<>(0) : permCtrlTypeMap;

        // 维度实体编码》实体权限返回值对象
        Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = StringUtils.isEmpty(dimHasPermDimResultMapStr) ? new HashMap<>(0) :
                new ObjectMapper().readValue(dimHasPermDimResultMapStr, new TypeReference<HashMap<String, GetHasPermPermCtrlObjResp>>() {
                });
        // Each dimension type is checked separately against the admin's permissions for that type.
        for (Map.Entry<String, Set<Long>> want2DelDimTypeIdSet : want2DelDimTypeIdSetMap.entrySet()) {

            // 维度类型
            String dimType = want2DelDimTypeIdSet.getKey();
            // 维度id集合
            Set<Long> want2DelDimIdSet = want2DelDimTypeIdSet.getValue();
            if (StringUtils.isEmpty(dimType) || null == want2DelDimIdSet || want2DelDimIdSet.isEmpty()) {
                continue;
            }

            // 入参信息对象
            GetHasPermPermCtrlObjReq hasPermPermCtrlObjReq = new GetHasPermPermCtrlObjReq(dimType, currUserId, want2DelDimIdSet, null);
            // 根据维度编码获取实体权限返回结果值
            GetHasPermPermCtrlObjResp hasPermDimResult = dimHasPermDimResultMap.get(dimType);
            // A precomputed response for the type is used when present. Otherwise the service is
            // asked for the current user's permissions over exactly the ids to be deleted.
            hasPermDimResult = null == hasPermDimResult ? PermCtrlTypeService.getAdminHasPermPermCtrlObj(hasPermPermCtrlObjReq) : hasPermDimResult;

            // 用户所有维度权限
            if (hasPermDimResult.isHasAllDimPerm()) {
                // Full permission over the type clears every id of that type.
                continue;
            }
            // 拥有的管理权限集合
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            // Permitted dimensions are compared by id only, since the type is already fixed by the
            // loop.
            Set<Long> hasPermDimIdSet = null == hasPermDimSet ? new HashSet<>(0) : hasPermDimSet.stream().map(Dim::getDimId).collect(Collectors.toSet());

            // 无权操作的维度实体id集合
            Sets.SetView<Long> noPerm2DelDimIdSet = Sets.difference(want2DelDimIdSet, hasPermDimIdSet);
            // Ids the admin may manage are removed. For example, wanted {5,7} and permitted {7}
            // leave {5}. Nothing left means this type passes.
            if (null == noPerm2DelDimIdSet || noPerm2DelDimIdSet.isEmpty()) {
                continue;
            }
            // 要删除的数据对应的维度实体对象>>key=实体id value=维度实体对象
            Map<Long, kd.bos.permission.cache.model.Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(noPerm2DelDimIdSet),dimType);

            // Ids missing from the loaded dimension map, or loaded with an empty type or zero id,
            // produce no message, so their rows pass this check.
            for (Long one : noPerm2DelDimIdSet) {
                kd.bos.permission.cache.model.Dim dim = dimMap.get(one);
                if (null == dim) {
                    continue;
                }
                String innerDimType = dim.getDimType();
                Long innerDimId = dim.getDimId();
                if (StringUtils.isEmpty(innerDimType) || null == innerDimId || Objects.equals(0L,innerDimId)){
                    continue;
                }
                // 无权操作的维度实体编码名称
                String dimName = null == dim ? "" : dim.getDimName();
                // 无权操作的维度编码名称
                String dimTypeName = null == permCtrlTypeMap.get(dimType) ? "" : permCtrlTypeMap.get(dimType).getName();
                // Messages are keyed by the type and id of the loaded dimension. The second pass
                // finds them through each row's stored type and id, so both must match. The type
                // name fills both the first and the third placeholder.
                dimErrorMsgMap.computeIfAbsent(innerDimType, k -> new HashMap<>(8)).put(innerDimId,
                        String.format(ResManager.loadKDString("删除失败，%1$s“%2$s”不在管理员“%3$s管辖范围”内。", "UserRoleDelValidator_1", "bos-permission-opplugin"),
                                dimTypeName, dimName, dimTypeName));
            }
        }
        // 没有管理权限情况下的数据错误信息集合
        if (null == dimErrorMsgMap || dimErrorMsgMap.isEmpty()) {
            return;
        }
        // Second pass: every entity whose stored dimension has a message gets that error. Several
        // rows sharing one dimension each get the same message.
        for (ExtendedDataEntity value : this.dataEntities) {
            if (null == value || null == value.getBillPkId() || StringUtils.isEmpty((String) value.getBillPkId())) {
                continue;
            }
            String billPkId = (String) value.getBillPkId();

            // 数据库中对应的维度类型，维度实体
            Dim dim = billPkIdDimMap.get(billPkId);
            if (null == dim || StringUtils.isEmpty(dim.getDimType()) || null == dim.getDimId() || Objects.equals(0L,dim.getDimId())) {
                continue;
            }
            String dimType = dim.getDimType();
            Map<Long, String> dimIdErrorMsgMap = dimErrorMsgMap.get(dimType);
            if (null == dimIdErrorMsgMap || dimIdErrorMsgMap.isEmpty()) {
                continue;
            }
            Long dimId = dim.getDimId();
            String errorMsg = dimIdErrorMsgMap.get(dimId);
            // 该维度有管理权限，不报错
            if (StringUtils.isEmpty(errorMsg)) {
                continue;
            }

            // Stored row indexes are zero-based, so index 0 is shown as row 1. The key must be
            // present in permPkRowNumMap for the addition to work.
            value.setBillNo(String.format(ResManager.loadKDString("第%1$s行", "UserRoleDelValidator_4", "bos-permission-opplugin"), permPkRowNumMap.get(billPkId) + 1));
            addErrorMessage(value, errorMsg);
        }
    }

    /**
     * 校验当前数据要删除的用户是否存在  行政组织管理范围人员id集合中
     * billPkIdUserIdMap 数据库中存储的  当前要删除的数据表记录id》用户id
     * currUserId 当前操作的用户id
     * permPkRowNumMap 数据主键》行号
     * adminChargeUser_allUserStr 管理员是否管辖全部人员
     * adminChargeUser_userIDsStr 行政组织管理范围人员id集合
     */
    private void checkUserRange(Map<String, Long> billPkIdUserIdMap, long currUserId, Map<String, Integer> permPkRowNumMap,
                                String adminChargeUser_allUserStr, String adminChargeUser_userIDsStr) throws Exception {
        // No row carried a user, so there is nothing to check.
        if (null == billPkIdUserIdMap || billPkIdUserIdMap.isEmpty()) {
            return;
        }
        //行政组织管理范围人员的id的集合
        UserScopeResult adminChargeUser;
        //未传入管理员管辖范围时，实时查询
        if (StringUtils.isEmpty(adminChargeUser_allUserStr) && StringUtils.isEmpty(adminChargeUser_userIDsStr)) {
            // The scope is queried live only when both variables are empty. If either is present,
            // the supplied values are used.
            adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
        } else {
            //管理员是否管辖全部人员
            boolean allUser = (!StringUtils.isEmpty(adminChargeUser_allUserStr) && !Objects.equals("0", adminChargeUser_allUserStr));
            //行政组织管理范围人员id集合
            List<Long> userIDs = StringUtils.isEmpty(adminChargeUser_userIDsStr) ? new ArrayList<>(0) :
                    new ObjectMapper().readValue(adminChargeUser_userIDsStr, new TypeReference<List<Long>>() {
                    });
            adminChargeUser = new UserScopeResultImpl(allUser, userIDs);
        }

        // 管辖全部人员则直接返回
        if (adminChargeUser.isAllUser()) {
            return;
        }
        // 当前用户能够管理的人员id集合
        List<Long> chargeUserList = adminChargeUser.getUserIDs();
        // 数据库中存储的  当前要删除的数据表记录id》用户id
        Set<Long> want2DelUserIdSet = billPkIdUserIdMap.values().stream().collect(Collectors.toSet());
        // Removes the users the admin covers. For example, wanted {101,102} and covered [101]
        // leave {102}.
        Sets.SetView<Long> noPerm2DelUserIdSet = Sets.difference(want2DelUserIdSet, new HashSet<>(chargeUserList));
        if (null == noPerm2DelUserIdSet || noPerm2DelUserIdSet.isEmpty()) {
            return;
        }
        // 查询所有用户信息
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(noPerm2DelUserIdSet, RequestContext.get().getLang().name());

        // Error pass: rows are matched to out-of-scope users through the bill-key-to-user map.
        for (ExtendedDataEntity value : this.dataEntities) {
            if (null == value || null == value.getBillPkId() || StringUtils.isEmpty((String) value.getBillPkId())) {
                continue;
            }
            // 要删除的数据表记录id
            String billPkId = (String) value.getBillPkId();
            // 要删除的数据表记录id>用户id
            Long userId = billPkIdUserIdMap.get(billPkId);
            // The user info map holds only out-of-scope users, so in-scope users, rows without a
            // user and users not found in the info lookup all get null here and no error.
            User user = userInfoMap.get(userId);
            if (null == user) {
                continue;
            }
            if (noPerm2DelUserIdSet.contains(userId)) {
                // The label is the zero-based stored row index plus one, so the key must be
                // present in permPkRowNumMap.
                value.setBillNo(String.format(ResManager.loadKDString("第%1$s行", "UserRoleDelValidator_4", "bos-permission-opplugin"), permPkRowNumMap.get(billPkId) + 1));

                addErrorMessage(value,
                        String.format(ResManager.loadKDString("删除失败，人员“%1$s”不在管理员“行政组织管辖范围”或“例外人员”内。", "UserRoleDelValidator_0", "bos-permission-opplugin"),
                                null == user ? "" : user.getFtruename()));
            }
        }
    }

    /**
     * Fetches the default permission implementation by passing null to the factory, and casts it
     * so getAdminChargeUser can be called.
     */
    private static AbstractPermissionServiceImpl getPermissionService(){
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }

}

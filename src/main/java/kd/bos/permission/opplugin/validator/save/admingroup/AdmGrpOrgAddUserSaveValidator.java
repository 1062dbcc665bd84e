/*
 * Validates save requests that assign users to administrator groups, one data entity per group and
 * user pair. validate skips all checks when the option variable ALREADY_CHECKBUSIPARAM is "1".
 * Otherwise it reads the operator's admin status, the active scheme id and the groups the operator
 * may change, then batch-loads every group and user in the batch, plus the users already assigned
 * to each group. It then runs the static check for each entity, and a failed check attaches a
 * message to that entity alone. Any exception logs, marks the entity, and throws KDBizException,
 * which stops the whole batch.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AdmGrpOrgAddUserSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AdmGrpOrgAddUserSaveValidator.class);

    /**
     * Null option variables become an empty map, so the later get calls return null instead of
     * throwing.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    public void validate() {
        Map<String, String> optionVariables = getOptionVariables();
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        //业务参数已校验过，无需重复校验。
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }
        // Admin status is taken for the operator once and then reused for every entity in the
        // loop.
        long currUserId = RequestContext.get().getCurrUserId();
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        //当前生效的虚拟管理员控制策略id
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        // The operable group ids come back as strings, which is why check compares them with
        // String.valueOf of the group's Long id.
        Set<String> canSavePermAdmGroupIdSet =
                AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false, optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        // Ids are gathered first so that base data loads in one batched call instead of one call
        // per entity. Null ids are skipped here and reported inside the loop.
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Set<Long> userIdSet = new HashSet<>(8);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            Object grpIdObj = dataEntity.getValue("usergroup_id");
            if (null != grpIdObj) {
                admGrpIdSet.add((Long) grpIdObj);
            }
            Object userIdObj = dataEntity.getValue("user_id");
            if (null != userIdObj) {
                userIdSet.add((Long) userIdObj);
            }
        });

        // One request carries both id sets, and the response gives maps keyed by id, so lookups
        // below use the Long id values.
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                .with(GetBaseDataDynMapReq::setUserIdSet, userIdSet)
                .build());
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();
        Map<Object, DynamicObject> userDynMap = baseDataDynMap.getUserDynMap();

        // The assigned-user map is keyed by group number, not id, so the loaded groups' numbers
        // are collected to query it.
        Set<String> admGrpNumSet = admGrpDynMap.values().stream()
                .map(x -> x.getString("number"))
                .collect(Collectors.toSet());
        //组织管理员已分配用户。
        Map<String, Set<Long>> orgAddUserAssignedMap = AdmGrpOrgAddUserService.getAdmGrpUserIdSetMap(admGrpNumSet);

        // One buffer is shared across entities. appendErrorInfo clears it before each use, so no
        // message leaks into the next entity.
        StringBuilder errorInfo = new StringBuilder();
        for (ExtendedDataEntity extendedData : dataEntities) {
            try {
                Object grpIdObj = extendedData.getValue("usergroup_id");
                if (null == grpIdObj) {
                    String info = ResManager.loadKDString("管理员组不存在。",
                            "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin",
                    new Object[0]);
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                Long adminGroupId = (Long) grpIdObj;
                // A non-null id with no loaded record means the group was not found, and it gets
                // the same message as a null id.
                DynamicObject admGrpDyn = admGrpDynMap.get(adminGroupId);
                if (null == admGrpDyn) {
                    String info = ResManager.loadKDString("管理员组不存在。",
                            "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin",
                            new Object[0]);
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }

                Object userIdObj = extendedData.getValue("user_id");
                if (null == userIdObj) {
                    String info = ResManager.loadKDString("用户不存在。",
                            "UserAdmGrpSaveValidator_1", "bos-permission-opplugin",
                            new Object[0]);
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }

                Long userId = (Long) userIdObj;

                // admGrpFromDB is set to true, so check also applies the zero-id test and the
                // operable-group tests. curUserId here holds the user being assigned, not the
                // operator.
                PermResult checkRes = check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                        .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, true)
                        .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                        .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, admGrpDyn)
                        .with(SaveCheckAdmGrpReq::setUserDynMap, userDynMap)
                        .with(SaveCheckAdmGrpReq::setCurUserId, userId)
                        .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                        .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                        .with(SaveCheckAdmGrpReq::setOrgAddUserAssignedMap, orgAddUserAssignedMap)
                        .build());
                // A passing entity gets no message. Failures fall through so that only that entity
                // is marked and the loop continues.
                if (checkRes.isOk()) {
                    continue;
                }
                appendErrorInfo(errorInfo, extendedData, checkRes.getMsg());
            } catch (Exception e) {
                // Element 1 of the stack trace is the frame of validate itself, so the log names
                // this method.
                log.error("{}.{} error.", this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), e.getMessage()));
            }
        }

    }

    /**
     * Runs the checks in a fixed order and returns the first failure: operator is admin, group
     * present, user loaded, group in the active scheme, group operable, user inside the allowed
     * range. It is public and static so callers outside validate can run it. With admGrpFromDB
     * false, the id and operable-set checks are skipped.
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam) {

        boolean admGrpFromDB = saveCheckParam.isAdmGrpFromDB();
        Set<String> canSavePermAdmGroupIdSet = saveCheckParam.getCanOperAdmGroupIdSet();
        DynamicObject curAdmGrpDyn = saveCheckParam.getCurAdmGrpDyn();
        Map<Object, DynamicObject> userDynMap = saveCheckParam.getUserDynMap();
        Long curUserId = saveCheckParam.getCurUserId();
        boolean curUserIsAdmin = saveCheckParam.isCurUserIsAdmin();
        if (!curUserIsAdmin) {
            String info = ResManager.loadKDString("当前用户不是管理员。",
                    "AdmGrpSaveValidator_1", "bos-permission-opplugin",
                    new Object[0]);
            return PermResult.fail(info);
        }

        if (null == curAdmGrpDyn) {
            String info = ResManager.loadKDString("管理员组不存在。",
                    "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin",
                    new Object[0]);
            return PermResult.fail(info);
        }

        Long curAdmGrpId = curAdmGrpDyn.getLong("id");

        // A group record whose id is null or 0 counts as missing only when it is expected to come
        // from the database.
        if (admGrpFromDB && (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId))) {
            String info = ResManager.loadKDString("管理员组不存在。",
                    "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin",
                    new Object[0]);
            return PermResult.fail(info);
        }

        // userDynMap is keyed by user id, so the assigned user must be among the preloaded users.
        // An empty or null map fails every entity.
        if (null == userDynMap || userDynMap.isEmpty() || null == userDynMap.get(curUserId)) {
            String info = ResManager.loadKDString("用户不存在。",
                    "UserAdmGrpSaveValidator_1", "bos-permission-opplugin",
                    new Object[0]);
            return PermResult.fail(info);
        }
        DynamicObject curUser = userDynMap.get(curUserId);
        String curUserName = null == curUser ? String.valueOf(curUserId) : curUser.getString("name");
        String curAdmGrpName = curAdmGrpDyn.getString("name");
        // For example, with the active scheme at 100 and the group's scheme at 200, the check
        // fails. A null active scheme id also fails, because Objects.equals compares it against a
        // boxed long.
        long curGroupAdminSchemeId = AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn);
        Long curEnableSchemeId = saveCheckParam.getCurEnableSchemeId();
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                    "AdmGrpSaveValidator_3", "bos-permission-opplugin",
                    new Object[0]), curAdmGrpName));
        }
        // A null or empty operable set fails here before contains is called, so the next test
        // never sees a null set.
        if (admGrpFromDB && CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)) {
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin",
                    new Object[0]), curAdmGrpName);
            return PermResult.fail(info);
        }
        //校验是否为当前用户可操作的管理员组
        if (admGrpFromDB && !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin",
                    new Object[0]), curAdmGrpName);
            return PermResult.fail(info);
        }


        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        // A missing map, or a group number absent from it, becomes an empty exclusion set rather
        // than null.
        Map<String, Set<Long>> orgAddUserAssignedMap = null == saveCheckParam.getOrgAddUserAssignedMap() ? new HashMap<>(0) : saveCheckParam.getOrgAddUserAssignedMap();
        Set<Long> excludeUserIdSet = null == orgAddUserAssignedMap.get(curAdmGrpNum) ? new HashSet<>(0) : orgAddUserAssignedMap.get(curAdmGrpNum);

        // The group's already-assigned user ids are passed as the exclusion set for building the
        // selectable range. If the range omits them, assigning a user twice fails below with the
        // out-of-range message.
        Set<PermUser> permUsers = AdmGrpOrgAddUserService.orgAddUserF7AddRange(excludeUserIdSet);

        // A null range is reported with the same out-of-range message as a user missing from the
        // range.
        if (null == permUsers) {
            String info = String.format(ResManager.loadKDString("当前分组“%1$s”要分配的用户“%2$s”不在可选范围内。",
                    "UserAdmGrpSaveValidator_2", "bos-permission-opplugin",
                    new Object[0]), curAdmGrpName, curUserName);
            return PermResult.fail(info);
        }
        // Linear search matching the assigned user's id with Objects.equals, so boxed Long values
        // compare by value.
        PermUser permUser = permUsers.stream()
                .filter(x -> Objects.equals(curUserId, x.getUserId()))
                .findFirst().orElse(null);
        if (null == permUser) {
            String info = String.format(ResManager.loadKDString("当前分组“%1$s”要分配的用户“%2$s”不在可选范围内。",
                    "UserAdmGrpSaveValidator_2", "bos-permission-opplugin",
                    new Object[0]), curAdmGrpName, curUserName);
            return PermResult.fail(info);
        }

        return PermResult.ok();
    }

    /**
     * Resets the shared buffer and attaches only this message to the given entity. Other entities
     * keep validating.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity extendedData, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);
        addErrorMessage(extendedData, errorInfo.toString());
    }

}

/*
 * Checks each row that links a user to an admin group before the save goes ahead. It skips all
 * checks when the option "ALREADY_CHECKBUSIPARAM" is exactly "1". Otherwise it works out once per
 * call whether the logged-in user is an admin, the enabled scheme id, and the group ids that user
 * may operate on. It then bulk-loads, for all rows together, the selectable users per group and
 * the group and user base data. Each row then goes through the ordered checks in check, and the
 * first failure becomes that row's error message.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckUserAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.UserAdmGrpService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 校验当前用户能否添加或删除用户：
 * 当前用户是否是管理员，字段是否为空、合法，该管理员组是否被当前用户的管理员分组视图中包含。
 * 【1】管理员组是否存在；【2】添加的用户是否在管理员组管理视角的可选范围内。
 */
public class UserAdmGrpSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(UserAdmGrpSaveValidator.class);

    /**
     * Never returns null: when the option has no variable map, an empty map is used instead.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        Map<String, String> optionVariables = this.getOptionVariables();

        // Only the exact value "1" skips validation; any other non-empty value still runs every
        // check.
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }

        // This is the logged-in operator; the user named in each row is a different value and is
        // checked separately.
        long currUserId = RequestContext.get().getCurrUserId();
        // 当前用户是否是管理员。
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        // 当前生效的虚拟管理员方案id。
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        // 获取当前用户能操作的管理员组id。
        Set<String> canSavePermAdmGroupIdSet =
            AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false,
                optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        // The first pass collects group and user ids from every row so the lookups below are each
        // one bulk query, not one per row; values are cast to Long.
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Set<Long> userIdSet = new HashSet<>(8);
        Arrays.stream(dataEntities).forEach(extendedData -> {
            Object grpIdObj = extendedData.getValue("usergroup_id"); // 管理员组id
            if (null != grpIdObj) {
                admGrpIdSet.add((Long)grpIdObj);
            }
            Object userIdObj = extendedData.getValue("user_id"); // 用户id
            if (null != userIdObj) {
                userIdSet.add((Long)userIdObj);
            }
        });
        // 【1】查询出所有管理员组添加用户视角的F7可选用户id集合。
        Map<Long, Set<PermUser>> admGrpAddUserF7Map = UserAdmGrpService.getAdmGrpAddUserF7Map(admGrpIdSet);

        // 【2】获取管理员组、用户等信息的BaseDataDynMap。
        GetBaseDataDynMapReq getReq = PermBuilder.of(GetBaseDataDynMapReq::new)
            .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet).with(GetBaseDataDynMapReq::setUserIdSet, userIdSet)
            .build();
        // Both maps are keyed by id and are looked up below with Long keys taken from the rows.
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(getReq);
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();
        Map<Object, DynamicObject> userDynMap = baseDataDynMap.getUserDynMap();

        // Used only as a scratch buffer; appendErrorInfo clears it before each message.
        StringBuilder errorInfo = new StringBuilder();
        for (ExtendedDataEntity extendedData : dataEntities) {
            try {
                Object grpIdObj = extendedData.getValue("usergroup_id"); // 管理员组id
                // A row with no group id, or with one that was not found in the loaded base data,
                // gets the same "group does not exist" message.
                if (null == grpIdObj) {
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                        "bos-permission-opplugin");
                    this.appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }

                // 当前管理员组。
                Long adminGroupId = (Long)grpIdObj;
                // 查询数据库中原始值。
                DynamicObject admGrpDyn = admGrpDynMap.get(adminGroupId);
                if (null == admGrpDyn) {
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                        "bos-permission-opplugin");
                    this.appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }

                Object userIdObj = extendedData.getValue("user_id"); // 用户id
                if (null == userIdObj) {
                    String info = ResManager.loadKDString("用户不存在。", "UserAdmGrpSaveValidator_1",
                        "bos-permission-opplugin");
                    this.appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                // 当前用户。
                Long userId = (Long)userIdObj;

                // The group is rebuilt from the database row, not from the submitted data, so the
                // scheme and level checked below are the stored values.
                AdmGrp curAdmGrp = PermBuilder.of(AdmGrp::new).with(AdmGrp::setId, adminGroupId)
                    .with(AdmGrp::setName, admGrpDyn.getString("name"))
                    .with(AdmGrp::setNumber, admGrpDyn.getString("number"))
                    .with(AdmGrp::setAdminScheme, AdmGrpSaveValidator.getAdminschemeId(admGrpDyn))
                    .with(AdmGrp::setLevel, admGrpDyn.getInt("level")).build();

                // Setting admGrpFromDB to true turns on the id and operable-group checks inside
                // check; the row's user id goes in as curUserId.
                PermResult checkRes = check(
                    PermBuilder.of(SaveCheckUserAdmGrpReq::new).with(SaveCheckUserAdmGrpReq::setAdmGrpFromDB, true)
                        .with(SaveCheckUserAdmGrpReq::setCanSavePermAdmGroupIdSet, canSavePermAdmGroupIdSet)
                        .with(SaveCheckUserAdmGrpReq::setAdmGrpAddUserF7Map, admGrpAddUserF7Map)
                        .with(SaveCheckUserAdmGrpReq::setCurAdmGrp, curAdmGrp)
                        .with(SaveCheckUserAdmGrpReq::setUserDynMap, userDynMap)
                        .with(SaveCheckUserAdmGrpReq::setCurUserId, userId)
                        .with(SaveCheckUserAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                        .with(SaveCheckUserAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId).build());
                // Only a failed result adds an error; a passing row adds nothing.
                if (!checkRes.isOk()) {
                    this.appendErrorInfo(errorInfo, extendedData, checkRes.getMsg());
                }

            } catch (Exception e) {
                // An exception on any row stops the whole validation: the row gets the message,
                // then a KDBizException is thrown, and later rows are not checked.
                log.error("{}.{} error.", this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                this.addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(
                    String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
                        e.getMessage()));
            }
        }

    }

    /**
     * Runs the checks in a fixed order and returns the first failure. Worked example: group 100,
     * level 2, scheme equal to the enabled one, operable set containing "100", and selectable
     * users for group 100 including user 5. A row for user 5 returns ok, while a row for user 6
     * fails with the out-of-range message.
     */
    private static PermResult check(SaveCheckUserAdmGrpReq saveCheckParam) {
        boolean admGrpFromDB = saveCheckParam.isAdmGrpFromDB();
        Set<String> canSavePermAdmGroupIdSet = saveCheckParam.getCanSavePermAdmGroupIdSet();
        Map<Long, Set<PermUser>> admGrpAddUserF7Map = saveCheckParam.getAdmGrpAddUserF7Map();
        AdmGrp curAdmGrp = saveCheckParam.getCurAdmGrp();
        Map<Object, DynamicObject> userDynMap = saveCheckParam.getUserDynMap();
        Long curUserId = saveCheckParam.getCurUserId();
        boolean curUserIsAdmin = saveCheckParam.isCurUserIsAdmin();

        if (!curUserIsAdmin) {
            String info = ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        if (null == curAdmGrp) {
            String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        Long curAdmGrpId = curAdmGrp.getId();
        // A group id of null or 0 is treated as a missing group when the group comes from the
        // database.
        if (admGrpFromDB && (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId))) {
            String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        // The row's user must be present in the loaded user data; a null or empty map fails every
        // row.
        if (null == userDynMap || userDynMap.isEmpty() || null == userDynMap.get(curUserId)) {
            String info = ResManager.loadKDString("用户不存在。", "UserAdmGrpSaveValidator_1",
                "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        DynamicObject curUser = userDynMap.get(curUserId);
        String curUserName = (null == curUser) ? String.valueOf(curUserId) : curUser.getString("name");

        String curAdmGrpName = curAdmGrp.getName();

        // The group's scheme is boxed and compared with Objects.equals, so a null enabled scheme
        // id never matches and every group fails here.
        long curGroupAdminSchemeId = curAdmGrp.getAdminScheme();
        Long curEnableSchemeId = saveCheckParam.getCurEnableSchemeId();
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult.fail(String.format(
                ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。", "AdmGrpSaveValidator_3",
                    "bos-permission-opplugin"),
                curAdmGrpName));
        }

        long level = curAdmGrp.getLevel();
        // Level-1 groups are rejected outright, whatever the operator's rights.
        if (level == 1) {
            return PermResult.fail(
                ResManager.loadKDString("虚拟管理员组不允许添加或删除用户。", "UserAdmGrpSaveValidator_3",
                    "bos-permission-opplugin"));
        }

        // 当前管理员组是否在当前用户的管理视图中。
        if (admGrpFromDB && CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)) {
            String info = String.format(ResManager.loadKDString("当前分组“%1$s”不在您的控制范围内，您无权进行新增删除等操作。",
                "UserAdmGrpSaveValidator_0", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }

        // Ids are compared as strings, so group 100 passes only if "100" is in the set; the
        // empty-set case is rejected just above with the same message.
        if (admGrpFromDB && !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            String info = String.format(ResManager.loadKDString("当前分组“%1$s”不在您的控制范围内，您无权进行新增删除等操作。",
                "UserAdmGrpSaveValidator_0", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }

        // 校验要分配的用户是否在管理员组添加用户的可选范围内。
        if (null == admGrpAddUserF7Map) {
            // No selectable-user map at all means no user can be in range.
            String info =
                String.format(ResManager.loadKDString("当前分组“%1$s”要分配的用户“%2$s”不在可选范围内。", "UserAdmGrpSaveValidator_2",
                    "bos-permission-opplugin"), curAdmGrpName, curUserName);
            return PermResult.fail(info);
        }

        // The map is keyed by group id; a group with no entry or an empty set rejects every user.
        Set<PermUser> permUsers = admGrpAddUserF7Map.get(curAdmGrpId);
        if (null == permUsers || permUsers.isEmpty()) {
            String info =
                String.format(ResManager.loadKDString("当前分组“%1$s”要分配的用户“%2$s”不在可选范围内。", "UserAdmGrpSaveValidator_2",
                    "bos-permission-opplugin"), curAdmGrpName, curUserName);
            return PermResult.fail(info);
        }

        // The user is in range only if some selectable PermUser has an equal user id.
        PermUser permUser =
            permUsers.stream().filter(x -> Objects.equals(curUserId, x.getUserId())).findFirst().orElse(null);
        if (null == permUser) {
            String info =
                String.format(ResManager.loadKDString("当前分组“%1$s”要分配的用户“%2$s”不在可选范围内。", "UserAdmGrpSaveValidator_2",
                    "bos-permission-opplugin"), curAdmGrpName, curUserName);
            return PermResult.fail(info);
        }

        return PermResult.ok();
    }

    /**
     * The buffer is reset before each append, so every row's message holds only its own text and
     * never earlier rows' errors.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity extendedData, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);
        this.addErrorMessage(extendedData, errorInfo.toString());
    }
}

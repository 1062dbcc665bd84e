/*
 * Validates rows that add an org to an admin group, and holds the loop and group rules that the
 * app and business-unit save validators inherit. Unless ALREADY_CHECKBUSIPARAM is "1", validate
 * reads the current user's admin flag, enabled scheme and operable group ids once, batch-loads the
 * groups and orgs of all rows, then loads what each group's parent may hand on, keyed by parent
 * id. Each row then gets a SaveCheckAdmGrpReq built from these and is judged by checkRow, which
 * subclasses override; check narrows the parent's grant to org ids and calls checkOrg, which runs
 * checkAdmGrp first. An exception on a row logs it, marks that row and throws, ending the whole
 * validation.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 描述：管理员组组织范围新增保存校验
 * 只能给管理员组分配其上级分组管理范围内的组织
 */
public class AdmGrpOrgSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AdmGrpOrgSaveValidator.class);

    /**
     * A null variable map is replaced by an empty one so the get calls below return null instead
     * of throwing.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * Checks every row on its own; a failing row gets its message and the next row is checked. The app and
     * business-unit saves run this loop too: each row's group, org or app, and what its parent may hand on
     * (getAssignableAdmGrpHasPerm) go to checkRow.
     */
    @Override
    public void validate() {
        Map<String, String> optionVariables = getOptionVariables();
        // 已校验前置参数不再进行校验
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        // Only the exact string "1" skips the checks; any other value runs them.
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }

        // Read once and shared by every row's request, so all rows are judged against the same
        // values.
        long currUserId = RequestContext.get().getCurrUserId();
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false,
                optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        //参数准备
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Set<Long> orgIdSet = new HashSet<>(8);
        // Ids are gathered first so groups and orgs come back in one batch query each, not one
        // query per row; null ids are left out.
        Arrays.stream(this.dataEntities).forEach(extendedData -> {
            Object grpIdObj = extendedData.getValue("usergroup_id");
            if (null != grpIdObj) {
                admGrpIdSet.add((Long) grpIdObj);
            }
            Object orgIdObj = extendedData.getValue("org_id");
            if (null != orgIdObj) {
                orgIdSet.add((Long) orgIdObj);
            }
        });

        //查询基本数据
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                .with(GetBaseDataDynMapReq::setOrgIdSet, orgIdSet)
                .build());
        // Both maps are keyed by id; a group or org that was not found is simply absent, which
        // later fails that row.
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();
        Map<Object, DynamicObject> orgDynMap = baseDataDynMap.getOrgDynMap();

        //上级分组可分配的组织
        Set<Long> parentIdSet = new HashSet<>(8);
        // Parents are taken only from groups that were found; a row whose group is missing never
        // needs a parent.
        admGrpDynMap.values().forEach(admGrpDyn -> parentIdSet.add(AdmGrpSaveValidator.getParentId(admGrpDyn)));
        // A parent with no entry gives null from this map, and checkOrg then fails the row as
        // outside the parent's range.
        Map<Long, AdmGrpHasPermResp> hasPermMap = getAssignableAdmGrpHasPerm(parentIdSet);

        for (ExtendedDataEntity extendedData : this.dataEntities) {
            try {
                Object grpIdObj = extendedData.getValue("usergroup_id");
                // A null group id or a group that was not loaded fails here, before any request is
                // built.
                DynamicObject admGrpDyn = null == grpIdObj ? null : admGrpDynMap.get(grpIdObj);
                if (null == admGrpDyn) {
                    addErrorMessage(extendedData, ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                            "bos-permission-opplugin", new Object[0]));
                    continue;
                }

                // admGrpFromDB is set true because the group came from the database, which makes
                // checkAdmGrp demand a nonzero id and membership in the operable set.
                PermResult checkRes = checkRow(PermBuilder.of(SaveCheckAdmGrpReq::new)
                        .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, true)
                        .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                        .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, hasPermMap.get(AdmGrpSaveValidator.getParentId(admGrpDyn)))
                        .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, admGrpDyn)
                        .with(SaveCheckAdmGrpReq::setOrgDynMap, orgDynMap)
                        .with(SaveCheckAdmGrpReq::setCurOrgId, (Long) extendedData.getValue("org_id"))
                        .with(SaveCheckAdmGrpReq::setCurAppId, (String) extendedData.getValue("app_id"))
                        .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                        .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                        .build());
                // Each failing row gets its own message and the loop goes on to the next row.
                if (!checkRes.isOk()) {
                    addErrorMessage(extendedData, checkRes.getMsg());
                }
            } catch (Exception e) {
                // Element 1 of the stack trace is normally the running method, so the log names
                // the class and validate.
                log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                addErrorMessage(extendedData, e.getMessage());
                // The throw leaves the loop, so rows after this one are not checked and the save
                // stops with the wrapped message.
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s",
                        "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), e.getMessage()));
            }
        }
    }

    /**
     * What the parent groups may hand on: their org scopes.
     */
    protected Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> parentIdSet) {
        // Keyed by parent group id; subclasses return apps or business units in the same response
        // type.
        return AdmGrpOrgService.getAssignableAdmGrpHasPerm(parentIdSet);
    }

    /**
     * Subclasses override this to use their own static check; the base runs the org check.
     */
    protected PermResult checkRow(SaveCheckAdmGrpReq saveCheckParam) {
        return check(saveCheckParam);
    }

    /**
     * The checks run in a fixed order and the first failure is returned: admin user, group present,
     * stored id, scheme, operable group, then the org present and within the parent group's org scopes.
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam) {
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        Set<AdmGrpOrg> orgSet = null == admGrpHasPermResp ? null : admGrpHasPermResp.getOrgSet();
        // hasAll is false when the response is null, and a null org set stays null, which checkOrg
        // treats as holding no org.
        return checkOrg(saveCheckParam, null != admGrpHasPermResp && admGrpHasPermResp.isHasAllOrg(),
                null == orgSet ? null : orgSet.stream().map(AdmGrpOrg::getOrgId).collect(Collectors.toSet()),
                ResManager.loadKDString("组织不存在。", "AdmGrpOrgSaveValidator_0", "bos-permission-opplugin", new Object[0]),
                ResManager.loadKDString("管理员组“%1$s”的上级分组管理范围中没有组织“%2$s”。", "AdmGrpOrgSaveValidator_1",
                        "bos-permission-opplugin", new Object[0]));
    }

    /**
     * The group steps, then the org: it must be loaded, and the parent must hold all orgs or this one.
     */
    static PermResult checkOrg(SaveCheckAdmGrpReq saveCheckParam, boolean hasAll, Set<Long> heldOrgIdSet,
            String notFoundInfo, String notHeldInfo) {
        // Group failures come first, so a row with both a bad group and a bad org reports only the
        // group.
        PermResult admGrpRes = checkAdmGrp(saveCheckParam);
        if (!admGrpRes.isOk()) {
            return admGrpRes;
        }
        Long curOrgId = saveCheckParam.getCurOrgId();
        Map<Object, DynamicObject> orgDynMap = saveCheckParam.getOrgDynMap();
        // A null map or null org id counts as an org that was not found.
        DynamicObject curOrg = null == orgDynMap || null == curOrgId ? null : orgDynMap.get(curOrgId);
        if (null == curOrg) {
            return PermResult.fail(notFoundInfo);
        }
        // For example, a parent holding orgs 10 and 20 without hasAll lets org 10 pass and fails
        // org 30; with hasAll any loaded org passes, but a null response always fails.
        if (null == saveCheckParam.getAdmGrpHasPermResp() || (!hasAll && (null == heldOrgIdSet || !heldOrgIdSet.contains(curOrgId)))) {
            return PermResult.fail(String.format(notHeldInfo, saveCheckParam.getCurAdmGrpDyn().getString("name"), curOrg.getString("name")));
        }
        return PermResult.ok();
    }

    /**
     * The steps every subset save of a group takes, as AdmGrpFunpermSaveValidator.check takes them:
     * admin user, group present, stored id, scheme, then operable group.
     */
    static PermResult checkAdmGrp(SaveCheckAdmGrpReq saveCheckParam) {
        if (!saveCheckParam.isCurUserIsAdmin()) {
            return PermResult.fail(ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1",
                    "bos-permission-opplugin", new Object[0]));
        }

        // The flag decides how strict the id and operable-set steps are; validate always sets it
        // true.
        boolean admGrpFromDB = saveCheckParam.isAdmGrpFromDB();
        DynamicObject curAdmGrpDyn = saveCheckParam.getCurAdmGrpDyn();
        Long curAdmGrpId = null == curAdmGrpDyn ? null : curAdmGrpDyn.getLong("id");
        // When the group is not from the database, a null or 0 id still passes here, so a group
        // not yet saved can be checked.
        if (null == curAdmGrpDyn || (admGrpFromDB && (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId)))) {
            return PermResult.fail(ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                    "bos-permission-opplugin", new Object[0]));
        }

        String curAdmGrpName = curAdmGrpDyn.getString("name");
        //当前组所属账套是否被选中的账套
        if (!Objects.equals(saveCheckParam.getCurEnableSchemeId(), AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn))) {
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                    "AdmGrpSaveValidator_3", "bos-permission-opplugin", new Object[0]), curAdmGrpName));
        }

        Set<String> canSavePermAdmGroupIdSet = saveCheckParam.getCanOperAdmGroupIdSet();
        // For a stored group an empty or null operable set fails every row; ids are compared as
        // strings, so group 1001 needs "1001" in the set.
        if (admGrpFromDB && (CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)
                || !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId)))) {
            return PermResult.fail(String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin", new Object[0]), curAdmGrpName));
        }
        return PermResult.ok();
    }
}

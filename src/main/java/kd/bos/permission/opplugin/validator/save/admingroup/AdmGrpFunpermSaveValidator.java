/*
 * Checks rows that grant function permissions (an app, business object and permission item) to an
 * administrator group before they are saved. validate() collects the group, entity and
 * permission-item ids from every row and loads their base data in one query. It then passes each
 * row, with context shared by all rows, to the static check method. check returns the first rule
 * that fails as a PermResult, and validate records that message on the row. The whole check is
 * skipped when the ALREADY_CHECKBUSIPARAM option variable is "1", and any exception stops the
 * save.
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
import kd.bos.entity.AppInfo;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 描述：管理员组分组授权修改和新增保存校验
 * 加上严格校验，只能给本人创建的管理员组的功能范围内存在的权限分配高级权限
 *
 */
public class AdmGrpFunpermSaveValidator extends AbstractValidator {
    

    /**
     * Used only when checking a row throws an exception.
     */
    private static final Log log = LogFactory.getLog(AdmGrpFunpermSaveValidator.class);


    /**
     * Falls back to an empty map when the operation has no variables, so callers can call get
     * without a null check. The fallback is not stored back into the option.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * Builds the context shared by every row once: current user, admin flag, enabled scheme id,
     * the groups this user may operate on, and admin type. It then checks the rows in order. A
     * rule failure only records an error on its own row and moves on, but an exception aborts the
     * rows that remain.
     */
    @Override
    public void validate() {

        Map<String, String> optionVariables = getOptionVariables();
        // A caller that has already validated the business parameters sets this to "1" to skip the
        // whole check. Any other value, or none, runs it.
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        if(!StringUtils.isEmpty(alreadyCheckBusiParam)
                && Objects.equals("1", alreadyCheckBusiParam)){
            return;
        }
        
        long currUserId = RequestContext.get().getCurrUserId();
        //当前用户是不是系统管理员
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);

        //如果当前有虚拟管理员，查询到虚拟管理员对应的账套
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        // Group ids come back as strings, which is why check compares them with String.valueOf of
        // the group id. The third argument is passed through from the option variables unchanged.
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false, optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        
        //参数准备
        Set<Long> admGrpIdSet = new HashSet<>(8);
        // Gathering all ids first lets one base-data query serve every row instead of one query
        // per row.
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        // Null values are skipped here and reported as errors in the loop below. The casts expect
        // usergroup_id to hold a Long and the other two fields to hold Strings.
        Arrays.stream(this.dataEntities).forEach((extendedData)->{
            Object grpIdObj = extendedData.getValue("usergroup_id");
            if(null != grpIdObj){
                admGrpIdSet.add((Long)grpIdObj);
            }
            Object entNumObj = extendedData.getValue("entitynum_id");
            if(null != entNumObj){
                entNumSet.add((String)entNumObj);
            }
            Object permitemIdObj = extendedData.getValue("permitem_id");
            if(null != permitemIdObj){
                permItemIdSet.add((String)permitemIdObj);
            }
        });
        
        //当前用户类型
        AdminType adminType = PermissionServiceHelper.getAdminType(currUserId);
        
        //查询基本数据
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                .with(GetBaseDataDynMapReq::setEntNumSet, entNumSet)
                .with(GetBaseDataDynMapReq::setPermItemIdSet, permItemIdSet)
                .build());
        // Each map is looked up by the id sent for it. check looks up entities by entity number
        // and permission items by permission item id.
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();
        Map<Object, DynamicObject> entDynMap = baseDataDynMap.getEntDynMap();
        Map<Object, DynamicObject> permitemDynMap = baseDataDynMap.getPermItemDynMap();

        //检查
        StringBuilder errorInfo = new StringBuilder();
        // The try covers only one row, so its catch can attach the error to that row before
        // rethrowing.
        for (ExtendedDataEntity extendedData : this.dataEntities) {
            try{
                Object grpIdObj = extendedData.getValue("usergroup_id");
                // A missing id and an id with no loaded record give the same "group does not
                // exist" message.
                if(null == grpIdObj){
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                            "bos-permission-opplugin", new Object[0]);
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                Long adminGroupId = (Long)grpIdObj;
                DynamicObject admGrpDyn = admGrpDynMap.get(adminGroupId);
                if(null == admGrpDyn){
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                            "bos-permission-opplugin", new Object[0]);
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }

                // The app id is not part of the base-data query, because check resolves it through
                // the app metadata.
                Object appIdObj = extendedData.getValue("app_id");
                if(null == appIdObj){
                    String info = ResManager.loadKDString("应用不存在。", "AdmGrpFunpermSaveValidator_4",
                            "bos-permission-opplugin", new Object[0]);
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String appId = (String) appIdObj;
                
                Object entNumObj = extendedData.getValue("entitynum_id");
                if(null == entNumObj){
                    String info = ResManager.loadKDString("业务对象不存在。", "AdmGrpFunpermSaveValidator_5",
                            "bos-permission-opplugin", new Object[0]);
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String entNum = (String) entNumObj;
                
                Object permitemIdObj = extendedData.getValue("permitem_id");
                if(null == permitemIdObj){
                    String info = ResManager.loadKDString("权限项不存在。", "AdmGrpFunpermSaveValidator_6",
                            "bos-permission-opplugin", new Object[0]);
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String permitemId = (String) permitemIdObj;
                
                // The parent id and the user's admin type decide which of the group's permissions
                // the response reports as assignable. check then compares the row against that
                // response.
                Long parentId = AdmGrpSaveValidator.getParentId(admGrpDyn);
                //可授予的管理员组拥有的权限
                AdmGrpHasPermResp admGrpHasPermResp = AdmGrpFunpermService.getAssignableAdmGrpHasPerm(admGrpDyn, parentId, adminType, false);

                //检查只能给本人创建的管理员组的功能范围之内的权限分配高级权限
                //聚合查询后校验
                PermResult checkRes = check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                        .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, true)
                        .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                        .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                        .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, admGrpDyn)
                        .with(SaveCheckAdmGrpReq::setEntDynMap, entDynMap)
                        .with(SaveCheckAdmGrpReq::setPermitemDynMap, permitemDynMap)
                        .with(SaveCheckAdmGrpReq::setCurAppId, appId)
                        .with(SaveCheckAdmGrpReq::setCurEntNum, entNum)
                        .with(SaveCheckAdmGrpReq::setCurPermItemId, permitemId)
                        .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                        .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                        .build());

                // The message of a failing result becomes this row's error, and the loop goes on
                // to the next row.
                if(!checkRes.isOk()){
                    appendErrorInfo(errorInfo, extendedData, checkRes.getMsg());
                }
            } catch (Exception e) {
                // Index 1 of the stack trace is the frame of the method running this line. After
                // logging, the error is recorded on the row and a KDBizException ends validation
                // of all remaining rows.
                log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s",
                        "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), e.getMessage()));
            }

        }
        
    }

    
    /**
     * Tests in this order: user is admin, group present, group id (for stored groups), app,
     * entity, permission item, scheme match, operable-group membership, function scope. It returns
     * at the first failure. When admGrpFromDB is false, the id and membership checks are skipped,
     * so a group that has not been saved can still be checked.
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam){
        
        boolean admGrpFromDB = saveCheckParam.isAdmGrpFromDB();

        Set<String> canSavePermAdmGroupIdSet = saveCheckParam.getCanOperAdmGroupIdSet();
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        
        DynamicObject curAdmGrpDyn = saveCheckParam.getCurAdmGrpDyn();
        
        Map<Object, DynamicObject> entDynMap = saveCheckParam.getEntDynMap();
        Map<Object, DynamicObject> permitemDynMap = saveCheckParam.getPermitemDynMap();
        
        String curAppId = saveCheckParam.getCurAppId();
        String curEntNum = saveCheckParam.getCurEntNum();
        String curPermItemId = saveCheckParam.getCurPermItemId();
        
        boolean curUserIsAdmin = saveCheckParam.isCurUserIsAdmin();
        
        // A user who is not an admin is rejected before any data is inspected.
        if(!curUserIsAdmin){
            String info = ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1",
                    "bos-permission-opplugin", new Object[0]);
            return PermResult.fail(info);
        }

        if(null == curAdmGrpDyn){
            String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                    "bos-permission-opplugin", new Object[0]);
            return PermResult.fail(info);
        }
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");
        
        if (admGrpFromDB) {
            // A null or zero id is treated as a group that has no stored record.
            if (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId)) {
                String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
                        "bos-permission-opplugin", new Object[0]);
                return PermResult.fail(info);
            }
        }

        //查询应用信息
        AppInfo curApp = AppHelper.getMetaAppInfo(curAppId);
        // The app is resolved from metadata by id, so an id that no installed app matches fails
        // here.
        if(null == curApp){
            String info = ResManager.loadKDString("应用不存在。", "AdmGrpFunpermSaveValidator_4",
                    "bos-permission-opplugin", new Object[0]);
            return PermResult.fail(info);
        }
        // The entity map is keyed by entity number. A null or empty map fails the same way as a
        // missing key.
        if (entDynMap == null || entDynMap.isEmpty() || null == entDynMap.get(curEntNum)) {
            String info = ResManager.loadKDString("业务对象不存在。", "AdmGrpFunpermSaveValidator_5",
                    "bos-permission-opplugin", new Object[0]);
            return PermResult.fail(info);
        }
        DynamicObject curEnt = entDynMap.get(curEntNum);

        // The permission item map is keyed by permission item id.
        if (permitemDynMap == null || permitemDynMap.isEmpty() || null == permitemDynMap.get(curPermItemId)) {
            String info = ResManager.loadKDString("权限项不存在。", "AdmGrpFunpermSaveValidator_6",
                    "bos-permission-opplugin", new Object[0]);
            return PermResult.fail(info);
        }
        DynamicObject curPermItem = permitemDynMap.get(curPermItemId);
        
        String curAdmGrpName = curAdmGrpDyn.getString("name");
        //当前组所属账套是否被选中的账套
        Long curGroupAdminSchemeId = AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn);
        Long curEnableSchemeId = saveCheckParam.getCurEnableSchemeId();
        // Objects.equals treats two nulls as equal, so a group with no scheme passes when no
        // scheme is enabled either.
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                    "AdmGrpSaveValidator_3", "bos-permission-opplugin", new Object[0]), curAdmGrpName));
        }

        // For a stored group, an empty operable set fails at once. Otherwise the group id as a
        // string must be in the set: id 123 must appear as "123".
        if (admGrpFromDB && CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)) {
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1",
                    "bos-permission-opplugin", new Object[0]), curAdmGrpName);
            return PermResult.fail(info);
        }else if (admGrpFromDB && !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            // 当前管理员组不在可操作的管理员组范围内
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1",
                    "bos-permission-opplugin", new Object[0]), curAdmGrpName);
            return PermResult.fail(info);
        }
        // The id is read from the resolved app, and the funperm matching below uses it.
        String appId = curApp.getId();
        String appName = null == curApp ? appId : curApp.getName().getLocaleValue();
        String curEntityName = curEnt.getString("name");
        String curPermItemName = curPermItem.getString("name");
        // A null response is treated as a group with no function scope at all.
        if (null == admGrpHasPermResp) {
            String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的功能范围中没有以下权限：\r\n%2$s-%3$s-%4$s。",
                    "AdmGrpFunpermSaveValidator_2",
                    "bos-permission-opplugin", new Object[0]), curAdmGrpName, appName, curEntityName, curPermItemName);
            return PermResult.fail(info);
        }

        String entNum = curEnt.getString("number");
        String permitemId = curPermItem.getString("id");
        // If the group holds every function permission, the item-by-item search below is skipped
        // and the row passes.
        boolean hasAllFunperm = admGrpHasPermResp.isHasAllFunperm();
        Set<AdmGrpFunperm> funpermSet = admGrpHasPermResp.getFunpermSet();
        
        //没有所有权限时，逐项校验
        if(!hasAllFunperm){
            // A group without full scope whose funperm set is null or empty cannot grant anything.
            if(null == funpermSet || funpermSet.isEmpty()){
                String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的功能范围中没有以下权限：\r\n%2$s-%3$s-%4$s。",
                        "AdmGrpFunpermSaveValidator_2",
                        "bos-permission-opplugin", new Object[0]), curAdmGrpName, appName, curEntityName, curPermItemName);
                return PermResult.fail(info);
            }
            // The app-level lookup runs first, so a missing app gives the more specific "no
            // permission for this app" message.
            AdmGrpFunperm findOneApp = funpermSet.stream().filter(x -> Objects.equals(appId, x.getAppId())).findFirst().orElse(null);
            if(null == findOneApp){
                String info = String.format(ResManager.loadKDString("管理员组“%1$s”的功能范围中没有应用“%2$s”的权限。",
                        "AdmGrpFunpermSaveValidator_3",
                        "bos-permission-opplugin", new Object[0]), curAdmGrpName, appName);
                return PermResult.fail(info);
            }
            // A match needs all three of app id, entity number and permission item id. A funperm
            // for the same app and entity but a different permission item does not match.
            AdmGrpFunperm findOne = funpermSet.stream().filter(x -> Objects.equals(appId, x.getAppId()) && Objects.equals(entNum, x.getEntNum()) && Objects.equals(permitemId, x.getPermItemId())).findFirst().orElse(null);
            if(null == findOne){
                String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的功能范围中没有以下权限：\r\n%2$s-%3$s-%4$s。",
                        "AdmGrpFunpermSaveValidator_2",
                        "bos-permission-opplugin", new Object[0]), curAdmGrpName, appName, curEntityName, curPermItemName);
                return PermResult.fail(info);
            }
        }
        
        return PermResult.ok();
    }

    /**
     * The builder is cleared on each call, so it holds only this message and nothing carries over
     * from earlier rows. Each message is attached to its own row through addErrorMessage.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity extendedData, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);
        addErrorMessage(extendedData, errorInfo.toString());
    }
}

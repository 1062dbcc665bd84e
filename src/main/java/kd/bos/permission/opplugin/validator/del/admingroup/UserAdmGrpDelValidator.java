/*
 * Rejects deletion of user-to-admin-group assignments that the current user may not manage.
 * validate first returns without checking when the option variable "ALREADY_CHECKBUSIPARAM" is
 * "1". Otherwise it fetches, once for the batch, whether the user is an administrator, the enabled
 * admin scheme and the admin groups the user can operate. It then loads the records in one query
 * and runs check on each one. check applies its rules in a fixed order and returns the first
 * failure. validate attaches that failure's message to the entity concerned.
 */
package kd.bos.permission.opplugin.validator.del.admingroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.UserAdmGrp;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckUserAdmGrpReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.UserAdmGrpService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/***
 * 归属管理员组删除校验
 */
public class UserAdmGrpDelValidator extends AbstractValidator {

   private Map<String, String> getOptionVariables() {
      Map<String, String> variables = getOption().getVariables();
      variables = null == variables ? new HashMap<>(8) : variables;
      return variables;
   }

   @Override
   public void validate() {
      Map<String, String> optionVariables = getOptionVariables();

      //是否已检查过数据
      String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
      // A value of "1" means the calling flow has already done these checks, so none are repeated.
      if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
         return;
      }

      //当前用户信息
      long currUserId = RequestContext.get().getCurrUserId();
      boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);

      //当前启用的虚拟管理员方案
      Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();

      //当前用户可操作的管理员组
      Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false, getOptionVariables().get("canSavePermAdmGroupIdSet_useThreadCache"));

      //批量获取数据
      Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getBillPkId())).collect(Collectors.toSet());
      // One batch lookup is done for all ids, so the loop below only reads from the map and runs
      // no per-record query.
      GetUserAdmGrpReq getReq = new GetUserAdmGrpReq(mainIdSet, null, null, null, null, null);
      Map<Long, UserAdmGrp> dataMap = UserAdmGrpService.getUserAdmGrpMap(getReq);

      PermResult checkRes;
      StringBuilder errorInfo = new StringBuilder();
      for (ExtendedDataEntity dyn : dataEntities) {//逐条检查
         Object billPkIdObj = dyn.getBillPkId();
         if (null == billPkIdObj) {
            continue;
         }
         // The cast assumes a Long key, which matches the map's key type; a key of 0 is skipped
         // like a missing one.
         Long billPkId = (Long) billPkIdObj;
         if (null == billPkId || Objects.equals(0L, billPkId)) {
            continue;
         }
         // A record that is no longer in storage gives null here, and check lets it pass.
         UserAdmGrp one = dataMap.get(billPkId);
         DelCheckUserAdmGrpReq req = PermBuilder.of(DelCheckUserAdmGrpReq::new)
               .with(DelCheckUserAdmGrpReq::setCurUserAdmGrp, one)
               .with(DelCheckUserAdmGrpReq::setCanSavePermAdmGroupIdSet, canSavePermAdmGroupIdSet)
               .with(DelCheckUserAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
               .with(DelCheckUserAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId).build();
         checkRes = check(req);
         if (!checkRes.isOk()) {
            appendErrorInfo(errorInfo, dyn, checkRes.getMsg());
         }
      }
   }

   /**
    * The rules are checked in this order: missing record passes; missing admin group id,
    * non-administrator user, a different scheme and a level-1 group each fail; otherwise the user
    * must be able to operate the group. Being public and static, it can be called without a
    * validator instance.
    */
   public static PermResult check(DelCheckUserAdmGrpReq delCheckParam) {

      UserAdmGrp curObj = delCheckParam.getCurUserAdmGrp();
      if (null == curObj) {//数据不存在
         return PermResult.ok();
      }

      //管理员组
      Long curAdmGrpId = curObj.getAdminGroupId();
      if (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId)) {//不存在
         String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0",
               "bos-permission-opplugin", new Object[0]);
         return PermResult.fail(info);
      }

      //当前用户是否是管理员
      boolean curUserIsAdmin = delCheckParam.isCurUserIsAdmin();
      if (!curUserIsAdmin) {//不是管理员
         String info = ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1",
               "bos-permission-opplugin", new Object[0]);
         return PermResult.fail(info);
      }

      //当前用户是管理员，还需要管理员组属于控制方案，才能管理
      //1、控制方案=当前启用方案
      String curAdmGrpName = curObj.getAdminGroupName();
      Long curGroupAdminSchemeId = curObj.getAdminScheme();
      Long curEnableSchemeId = delCheckParam.getCurEnableSchemeId();//当前启用方案
      // Objects.equals treats two nulls as equal, so a group with no scheme passes this step when
      // no scheme is enabled.
      if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
         return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。", "AdmGrpSaveValidator_3",
               "bos-permission-opplugin", new Object[0]), curAdmGrpName));
      }

      //虚拟管理员组
      //级别
      long level = curObj.getAdminLevel();
      // Level 1 is rejected outright; the message calls these virtual admin groups.
      if (level == 1) {
         return PermResult.fail(ResManager.loadKDString("虚拟管理员组不允许添加或删除用户。", "UserAdmGrpSaveValidator_3",
               "bos-permission-opplugin", new Object[0]));
      }

      //当前用户能操作的管理员组中是否包含该组
      Set<String> canSavePermAdmGroupIdSet = delCheckParam.getCanSavePermAdmGroupIdSet();
      // Group ids in the set are strings, so the Long id is converted first; for example 1001L
      // matches "1001". A null set falls through to the failure below.
      if (null != canSavePermAdmGroupIdSet && canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
         return PermResult.ok();
      }

      String info = String.format( ResManager.loadKDString("当前分组“%1$s”不在您的控制范围内，您无权进行新增删除等操作。", "UserAdmGrpSaveValidator_0",
            "bos-permission-opplugin", new Object[0]),
            curAdmGrpName);
      return PermResult.fail(info);

   }

   //错误信息拼接
   private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity dyn, String info) {
      // The buffer is cleared on each call, so each message holds only that record's text and not
      // earlier errors.
      errorInfo.setLength(0);
      errorInfo.append(info);
      this.addErrorMessage(dyn, errorInfo.toString());
   }

}

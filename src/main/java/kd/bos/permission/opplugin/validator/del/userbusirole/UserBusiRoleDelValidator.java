/*
 * Checks, before a delete, that every user business-role assignment in the batch belongs to a user
 * the current user may manage. It looks up each assignment's user in perm_userbizrole and gets the
 * manageable-user scope, either from the option variables "adminChargeUser_allUser" and
 * "adminChargeUser_userIDs" or, when both are empty, from the permission service. Each entity
 * whose user falls outside that scope gets an error, and its bill number is replaced by a row
 * label taken from the "permPkRowNumMap" variable. Any exception thrown during the check is logged
 * and replaced by one generic business exception.
 */
package kd.bos.permission.opplugin.validator.del.userbusirole;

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
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserBusiRoleDelValidator extends AbstractValidator {
   private static final Log log = LogFactory.getLog(UserBusiRoleDelValidator.class);

   private Map<String, String> getOptionVariables() {
      Map<String, String> variables = this.getOption().getVariables();
      variables = null == variables ? new HashMap<>(8) : variables;
      return variables;
   }

   public void validate() {
      Map<Long, ExtendedDataEntity> extDataEntityMap = new HashMap<>(8);

      for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
         if (null != extendedDataEntity) {
            Object billPkIdObj = extendedDataEntity.getBillPkId();
            if (null != billPkIdObj) {
               // Pks must be Longs; the cast runs outside the try below, so a ClassCastException
               // here reaches the caller unchanged.
               Long billPkId = (Long)billPkIdObj;
               if (!StringUtils.isEmpty(billPkId)) {
                  extDataEntityMap.put(billPkId, extendedDataEntity);
               }
            }
         }
      }

      // Errors from the query, the JSON parsing or the scope lookup are all reported as the same
      // exception text.
      try {
         this.delPermCheck(extDataEntityMap);
      } catch (Exception e) {
         log.error("UserBusiRoleDelValidator.validate error.", e);
         throw new KDBizException("UserBusiRoleDelValidator.validate error.");
      }
   }

   private void delPermCheck(Map<Long, ExtendedDataEntity> extDataEntityMap) throws Exception {
      // The key set is copied so the query filter does not hold a live view of the map.
      Set<Long> billPkIdSet = new HashSet<>(extDataEntityMap.keySet());
      if (null != billPkIdSet && !billPkIdSet.isEmpty()) {
         Map<String, Long> billPkIdUserIdMap = new HashMap<>(8);
         // Loads the user of each assignment; ids with no row in perm_userbizrole are left out of
         // the check.
         // The data set is closed on every path; an error from close is attached to the original
         // error rather than replacing it.
         try (DataSet ds = QueryServiceHelper.queryDataSet("UserBusiRoleDelValidator.delPermCheck", "perm_userbizrole", "id,user_id", new QFilter[]{new QFilter("id", "in", billPkIdSet)}, "")) {
            while(ds.hasNext()) {
               Row row = ds.next();
               Long id = row.getLong("id");
               ExtendedDataEntity extendedDataEntity = extDataEntityMap.get(id);
               if (null != extendedDataEntity) {
                  Object billPkIdObj = extendedDataEntity.getBillPkId();
                  if (null != billPkIdObj) {
                     String billPkId = String.valueOf(billPkIdObj);
                     if (!StringUtils.isEmpty(billPkId)) {
                        Long userId = row.getLong("user_id");
                        // Rows with a null or zero user_id get no map entry and are never flagged.
                        if (null != userId && !Objects.equals(0L, userId)) {
                           billPkIdUserIdMap.put(billPkId, userId);
                        }
                     }
                  }
               }
            }
         }

         long currUserId = RequestContext.get().getCurrUserId();
         Map<String, String> variables = this.getOptionVariables();
         // "permPkRowNumMap" is JSON that maps each pk string to a zero-based row index, which is
         // used only for error labels.
         String permPkRowNumMapStr = variables.get("permPkRowNumMap");
         Map<String, Integer> permPkRowNumMap = new ObjectMapper().readValue(permPkRowNumMapStr, new TypeReference<HashMap<String, Integer>>() {
         });
         String adminChargeUser_allUserStr = variables.get("adminChargeUser_allUser");
         String adminChargeUser_userIDsStr = variables.get("adminChargeUser_userIDs");
         this.checkUserRange(billPkIdUserIdMap, currUserId, permPkRowNumMap, adminChargeUser_allUserStr, adminChargeUser_userIDsStr);
      }
   }

   private void checkUserRange(Map<String, Long> billPkIdUserIdMap, long currUserId, Map<String, Integer> permPkRowNumMap, String adminChargeUser_allUserStr, String adminChargeUser_userIDsStr) throws Exception {
      if (null != billPkIdUserIdMap && !billPkIdUserIdMap.isEmpty()) {
         UserScopeResult adminChargeUserResult;
         // Both scope variables empty means the scope is computed for the current user; otherwise
         // it is built from the variables.
         if (StringUtils.isEmpty(adminChargeUser_allUserStr) && StringUtils.isEmpty(adminChargeUser_userIDsStr)) {
            adminChargeUserResult = getPermissionService().getAdminChargeUser(currUserId, false);
         } else {
            // Any non-empty value other than "0" means all users; for example, "1" returns at the
            // next check with no errors, while "0" with "[5,7]" allows only users 5 and 7.
            boolean allUser = !StringUtils.isEmpty(adminChargeUser_allUserStr) && !Objects.equals("0", adminChargeUser_allUserStr);
            List<Long> userIDs = StringUtils.isEmpty(adminChargeUser_userIDsStr) ? new ArrayList<>(0) : new ObjectMapper().readValue(adminChargeUser_userIDsStr, new TypeReference<List<Long>>() {
            });
            adminChargeUserResult = new UserScopeResultImpl(allUser, userIDs);
         }

         if (adminChargeUserResult.isAllUser()) {
            return;
         }

         List<Long> chargeUserList = adminChargeUserResult.getUserIDs();
         // Duplicate users collapse, so the info lookup below fetches each one once.
         Set<Long> want2DelUserIdSet = billPkIdUserIdMap.values().stream().collect(Collectors.toSet());
         // Users wanted for deletion but outside the scope; for example, {5, 8} against [5, 7]
         // gives {8}. The result is a live view over both sets.
         Sets.SetView<Long> noPerm2DelUserIdSet = Sets.difference(want2DelUserIdSet, new HashSet<>(chargeUserList));
         if (null != noPerm2DelUserIdSet && !noPerm2DelUserIdSet.isEmpty()) {
            // User details are loaded in the request language; an out-of-scope user with no entry
            // in the result gets no error.
            Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(noPerm2DelUserIdSet, RequestContext.get().getLang().name());

            for (ExtendedDataEntity value : this.dataEntities) {
               if (value != null && null != value.getBillPkId() && !StringUtils.isEmpty(String.valueOf(value.getBillPkId()))) {
                  String billPkId = String.valueOf(value.getBillPkId());
                  // The lookup is by pk string, matching the keys written in delPermCheck.
                  Long userId = billPkIdUserIdMap.get(billPkId);
                  User user = userInfoMap.get(userId);
                  if (null != user && noPerm2DelUserIdSet.contains(userId)) {
                     // The stored index is shifted by one, so index 0 becomes row 1 in the label.
                     value.setBillNo(String.format(ResManager.loadKDString("第%1$s行", "UserRoleDelValidator_4", "bos-permission-opplugin", new Object[0]), permPkRowNumMap.get(billPkId) + 1));
                     // The error names the user by their true name.
                     this.addErrorMessage(value, String.format(ResManager.loadKDString("删除失败，人员“%1$s”不在管理员“行政组织管辖范围”或“例外人员”内。", "UserRoleDelValidator_0", "bos-permission-opplugin", new Object[0]), null == user ? "" : user.getFtruename()));
                  }
               }
            }

         }
      }
   }

   private static AbstractPermissionServiceImpl getPermissionService() {
      // Passing null asks the factory for its default implementation, which is then cast to the
      // abstract service type.
      return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
   }
}

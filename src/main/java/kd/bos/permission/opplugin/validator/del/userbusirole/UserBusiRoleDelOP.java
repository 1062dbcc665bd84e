/*
 * Validates and carries out the deletion of user business-role assignments, then hands the deleted
 * records to the user business-role service. Setup adds the ignore-reference list to the option
 * variables and registers the delete validator. The begin step loads the assignment records for
 * the pks being deleted and stores them as compressed JSON in the option variable
 * "delUserBusiRoleMap", unless a value is already there. The end step reads that map back, keeps
 * only the entries for the entities in the current call, and passes them to the service's afterDel
 * with an operation-log request. The option variables are the only state the two steps share.
 */
package kd.bos.permission.opplugin.validator.del.userbusirole;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserBusiRoleAfterDelReq;
import kd.bos.permission.model.perm.req.userbusirole.GetUserBusiRoleReq;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.permission.service.UserBusiRoleService;
import kd.bos.util.StringUtils;

public class UserBusiRoleDelOP extends AbstractOperationServicePlugIn {
   private static final Log log = LogFactory.getLog(UserBusiRoleDelOP.class);
   /**
    * Entity names whose references are listed in the "ignorerefentityids" option variable during
    * setup.
    */
   private static final String[] PERM_IGNOREREFENTITYIDS = new String[]{"perm_userbizrole"};

   public void onAddValidators(AddValidatorsEventArgs e) {
      super.onAddValidators(e);
      Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
      // The resolved names are stored as one comma-separated string in the option variable.
      this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
      e.getValidators().add(new UserBusiRoleDelValidator());
   }

   public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
      super.beforeExecuteOperationTransaction(e);
   }

   /**
    * A fresh empty map is returned when the option has no variables, so anything written to it is
    * not kept on the option.
    */
   private Map<String, String> getOptionVariables() {
      Map<String, String> variables = this.getOption().getVariables();
      variables = null == variables ? new HashMap<>(8) : variables;
      return variables;
   }

   public void beginOperationTransaction(BeginOperationTransactionArgs e) {
      try {
         super.beginOperationTransaction(e);
         DynamicObject[] dataEntities = e.getDataEntities();
         // A null or empty batch does nothing, so no snapshot is stored.
         if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
            return;
         }

         Map<String, String> variables = this.getOptionVariables();
         String delUserBusiRoleMapStr = variables.get("delUserBusiRoleMap");
         // A caller that has already set "delUserBusiRoleMap" keeps its own value, and no lookup
         // is made.
         if (StringUtils.isEmpty(delUserBusiRoleMapStr)) {
            // Pks are turned into strings so they match the string keys of the returned map.
            Set<String> userBusiRoleFidSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
            Map<String, UserBusiRole> userBusiRoleMap = UserBusiRoleService.getUserBusiRoleMap(new GetUserBusiRoleReq(2, userBusiRoleFidSet, null, null, null, null));
            this.getOption().setVariableValue("delUserBusiRoleMap", StrUtil.compress(new ObjectMapper().writeValueAsString(userBusiRoleMap)));
         }
      } catch (Exception ex) {
         log.error("UserBusiRoleDelOP.beginOperationTransaction error.", ex);
         throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
      }
   }

   public void endOperationTransaction(EndOperationTransactionArgs e) {
      try {
         super.endOperationTransaction(e);
         DynamicObject[] dataEntities = e.getDataEntities();
         if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
            return;
         }

         Map<String, String> variables = this.getOptionVariables();
         String delUserBusiRoleMapStr = variables.get("delUserBusiRoleMap");
         // With no stored snapshot the map is empty, and afterDel is still called.
         Map<String, UserBusiRole> delUserBusiRoleMap = StringUtils.isEmpty(delUserBusiRoleMapStr) ? new HashMap<>(1) : new ObjectMapper().readValue(StrUtil.uncompress(delUserBusiRoleMapStr), new TypeReference<Map<String, UserBusiRole>>() {
         });
         Set<String> userBusiRoleFidSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
         Iterator<Map.Entry<String, UserBusiRole>> it = delUserBusiRoleMap.entrySet().iterator();

         // Drops snapshot entries whose key is not among this call's pks; for example, keys "1",
         // "2", "3" with entities of pk 1 and 3 leave only "1" and "3".
         while(it.hasNext()) {
            Map.Entry<String, UserBusiRole> entry = it.next();
            if (!userBusiRoleFidSet.contains(entry.getKey())) {
               it.remove();
            }
         }

         // The type name of the first entity is used as the default form number for the log
         // request.
         String defaultFormNum = dataEntities[0].getDynamicObjectType().getName();
         PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormNum, "busi_role_assignuserlist_del", "delete", ConstantsHelper.getDel(), "kd.bos.permission.opplugin.validator.del.userbusirole.UserBusiRoleDelOP.endOperationTransaction");
         UserBusiRoleAfterDelReq afterDelReq = PermBuilder.of(UserBusiRoleAfterDelReq::new)
               .with(PermOperationReq::setPermLogReq, permLogReq)
               .with(UserBusiRoleAfterDelReq::setDelUserBusiRoleMap, delUserBusiRoleMap).build();
         // The service receives the filtered map together with the log request.
         getUserBusiRoleService().afterDel(afterDelReq);
      } catch (Exception ex) {
         log.error("UserBusiRoleDelOP.endOperationTransaction error.", ex);
         throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
      }
   }

   private static UserBusiRoleService getUserBusiRoleService() {
      return PermServiceFactory.getService("UserBusiRoleService");
   }
}

/*
 * Validates and carries out deletion of user-to-admin-group assignment records, and writes a
 * permission log for the deletion. onAddValidators sets the entity numbers to skip in reference
 * checks and registers UserAdmGrpDelValidator. beginOperationTransaction snapshots the existing
 * assignments of the records being deleted and stores them, compressed, in the option variable
 * "preDataMap". endOperationTransaction reads that snapshot back and passes it, with the deleted
 * ids and the log settings, to the "UserAdmGrpService" extension's afterDel. The option variables
 * are the only state shared between these steps, so the snapshot must be taken in the begin step
 * before the end step runs.
 */
package kd.bos.permission.opplugin.validator.del.admingroup;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.UserAdmGrp;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.service.admingroup.UserAdmGrpService;
import kd.bos.util.StringUtils;

/***
 * 归属管理员组删除操作插件
 */
public class UserAdmGrpDelOp extends AbstractOperationServicePlugIn {

   private static final Log log = LogFactory.getLog(UserAdmGrpDelOp.class);

   /**
    * Entity numbers whose references to the deleted records are not checked; FormHelper expands
    * them into the set written to "ignorerefentityids".
    */
   private static final String[] PERM_IGNOREREFENTITYIDS = {"perm_useradmingroup"};

   /**
    * Falls back to an empty map when the option has no variables, so callers can look up keys
    * without null checks.
    */
   private Map<String, String> getOptionVariables() {
      Map<String, String> variables = getOption().getVariables();
      variables = null == variables ? new HashMap<>(8) : variables;
      return variables;
   }

   @Override
   public void onAddValidators(AddValidatorsEventArgs e) {
      super.onAddValidators(e);

      //支持关联实体不检查
      Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
      // The set is stored as one comma-separated string because option variables only hold string
      // values.
      getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));

      e.getValidators().add( new UserAdmGrpDelValidator());

   }

   /**
    * 删除前获取所有的归属组的归属管理员等信息
    */
   @Override
   public void beginOperationTransaction(BeginOperationTransactionArgs e) {
      try {
         super.beginOperationTransaction(e);
         Map<String, String> variables = getOptionVariables();

         DynamicObject[] dataEntities = e.getDataEntities();
         if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
            return;
         }

         //设置修改前的数据
         String preDataMapStr = variables.get("preDataMap");
         // When "preDataMap" is already set, that snapshot is kept and no new one is taken.
         if (!StringUtils.isEmpty(preDataMapStr)) {
            return;
         }

         //删除前：缓存所有的归属类型信息
         Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
         GetUserAdmGrpReq req = new GetUserAdmGrpReq(mainIdSet, null, null, null, null, null);
         Map<Long, Set<UserAdmGrp>> userAdmGrpSetMap = UserAdmGrpService.getUserAdmGrpSetMap(req);

         //压缩后设置到操作参数
         getOption().setVariableValue("preDataMap", StrUtil.compress( new ObjectMapper().writeValueAsString(userAdmGrpSetMap) ) );
      } catch (Exception ex) {
         //异常记录日志，并给出错误提示
         log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
         // Any failure, including the lookup or the JSON serialization, is logged with the method
         // name taken from the stack trace and rethrown as a KDBizException, so the delete does
         // not proceed.
         throw new KDBizException( String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0",
               "bos-permission-opplugin", new Object[0]), ex.getMessage()));
      }
   }


   /**
    * 删除后通知归属管理员组服务进行后续处理
    */
   @Override
   public void endOperationTransaction(EndOperationTransactionArgs e){
      try {
         super.endOperationTransaction(e);
         Map<String, String> variables = getOptionVariables();

         DynamicObject[] dataEntities = e.getDataEntities();
         if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
            return;
         }

         Set<String> mainIdSet = new HashSet<>(8);
         for(DynamicObject dyn : dataEntities ){
            if( null != dyn ){
               // Ids come from each entity's "id" property; null entries in the array are skipped.
               mainIdSet.add(dyn.getString("id"));
            }
         }

         // Defaults the flag to "1" and writes it back into the variables, so wrapOperPermLogReq
         // reads the same value.
         variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty( variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
         // Each log field takes the caller's variable when it is non-empty and otherwise a
         // default; the form number defaults to the type name of the first entity.
         String defaultFormFlag = StringUtils.isEmpty( variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
         String defaultPermlogBusitype = StringUtils.isEmpty( variables.get("permlog_busitype")) ? "admin_del" : variables.get("permlog_busitype");
         String defaultOp = StringUtils.isEmpty( variables.get("permlog_op") ) ? "delete" : variables.get("permlog_op");
         String defaultOpbtn = StringUtils.isEmpty( variables.get("permlog_opbtn") ) ? ConstantsHelper.getDel() : variables.get("permlog_opbtn");
         String defaultPermlogInterfacemethod = StringUtils.isEmpty( variables.get("permlog_interfacemethod") ) ? "UserAdmGrpDelOp.endOperationTransaction" : variables.get("permlog_interfacemethod");
         String batchimport = variables.get("batchimport");
         // An import run overrides the operation and button even when permlog_op or permlog_opbtn
         // were supplied.
         if( Objects.equals("true", batchimport) ){//导入
            defaultOp = "importdata";
            defaultOpbtn = ConstantsHelper.getImportData();
         }

         String currbizappNum = variables.get("currbizappid");
         // A missing app number defaults to "devportal" and is written back so the log request
         // sees it too.
         if (StringUtils.isEmpty(currbizappNum)) {
            currbizappNum = "devportal";
            variables.put("currbizappid", currbizappNum);
         }
         PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype, defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);

         String preDataMapStr = variables.get("preDataMap");
         // preDataMapStr is the snapshot from beginOperationTransaction; the cache-clear and
         // excess-data flags are passed as raw strings and may be null.
         PermOperationReq afterDelReq  = PermBuilder.of(PermOperationReq::new)
               .with(PermOperationReq::setCurAppNum, currbizappNum)
               .with(PermOperationReq::setCurFormNum, defaultFormFlag)
               .with(PermOperationReq::setMainIdSet, mainIdSet)
               .with(PermOperationReq::setPermLogReq, permLogReq)
               .with(PermOperationReq::setPreDataMapStr, preDataMapStr)
               .with(PermOperationReq::setNeedClearAllCache, variables.get("NEED_CLEARALLCACHE"))
               .with(PermOperationReq::setDoDelExcessData, variables.get("DO_DELEXCESSDATA")).build();

         // The post-delete handling is looked up by service name instead of being called directly.
         IPermExt service = PermServiceFactory.getService("UserAdmGrpService");
         service.afterDel(afterDelReq);

      } catch (Exception ex) {
         //异常记录日志，并给出错误提示
         log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
         throw new KDBizException( String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0",
               "bos-permission-opplugin", new Object[0]), ex.getMessage()));
      }

   }


}

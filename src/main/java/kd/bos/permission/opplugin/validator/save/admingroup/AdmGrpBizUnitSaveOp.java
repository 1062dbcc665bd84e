/*
 * Runs the save operation for an admin group's business units. It registers a save validator,
 * records the pre-save state in the begin-transaction hook, and passes that state with the log
 * settings to a service found by name in the end-transaction hook. The two hooks share state only
 * through the operation option's string variables, where each saved map is kept as compressed
 * JSON. Both hooks log any exception and then rethrow it as a business exception that carries the
 * original message.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import com.fasterxml.jackson.core.type.TypeReference;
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
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class AdmGrpBizUnitSaveOp extends AbstractOperationServicePlugIn
{

  /**
   * 日志
   */
  private static final Log log = LogFactory.getLog(AdmGrpBizUnitSaveOp.class);

  /**
   * Returns the option's variable map, or a new empty map when the option has none; entries put
   * into that new map stay local and never reach the option.
   */
  private Map<String, String> getOptionVariables()
  {
    Map<String, String> variables = this.getOption().getVariables();
    variables = null == variables ? new HashMap<>(8) : variables;
    return variables;
  }

  @Override
  public void onAddValidators(final AddValidatorsEventArgs e)
  {
    super.onAddValidators(e);
    // Adds the save validator after whatever validators the base class registers.
    e.getValidators().add(new AdmGrpBizUnitSaveValidator());
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e)
  {
    try
    {
      super.beginOperationTransaction(e);

      //取出此处的业务自定义数据，如模块标识、业务自定数据等数据
      final Map<String, String> variables = this.getOptionVariables();

      final DynamicObject[] dataEntities = e.getDataEntities();
      // A null or empty batch has nothing to record, so no variables are written.
      if (null == dataEntities || Objects.equals(0, dataEntities.length))
      {
        return;
      }
      // 记录保存前的数据
      String preDataMapStr = variables.get("preDataMap");
      // A non-empty preDataMap means the pre-save state is already stored in the options, so it is
      // not taken again; the two group maps then keep whatever values they already had.
      if (StringUtils.isEmpty(preDataMapStr) )
      {
        // Primary keys become strings, and the set merges duplicates before the current business
        // units are looked up for those ids.
        final Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue()))
            .collect(Collectors.toSet());
        GetAdmGrpBizUnitReq req = new GetAdmGrpBizUnitReq(mainIdSet, null, null, null, null, null);
        final Map<Long, Set<AdmGrpBizUnit>> adminGroupBizUnitSetMap = AdmGrpBizUnitService.getAdmGrpBizUnitSetMap(req);
        // Stored as compressed JSON so the end hook can pass it on as the same string.
        this.getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupBizUnitSetMap)));

        Map<Long, AdmGroup> preAdmGroupMap = new HashMap<>(0);
        Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(0);
        Set<Long> adminGroupIdSet = Arrays.stream(dataEntities).map(x -> x.getLong("usergroup_id"))
                .collect(Collectors.toSet());
        // Group details and user ids are fetched only when permission logging is enabled;
        // otherwise the empty maps are still serialized and stored under the same keys.
        if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(adminGroupIdSet)) {
          preAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
          preAdmUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIdSet, true);
        }

        this.getOption().setVariableValue("preAdmGroupMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmGroupMap)));
        this.getOption().setVariableValue("preAdmUserIdSetMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmUserIdSetMap)));
      }
    }
    catch (Exception ex)
    {
      // Index 1 of the stack trace is the running method, so the log names this hook; the rethrown
      // message reuses the role-save resource key and appends the cause's message.
      log.error("{}.{} error.", this.getClass().getSimpleName(),
          Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
      throw new KDBizException(
          String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
              ex.getMessage()));
    }
  }

  @Override
  public void endOperationTransaction(final EndOperationTransactionArgs e)
  {
    try
    {
      super.endOperationTransaction(e);

      final Map<String, String> variables = this.getOptionVariables();

      DynamicObject[] dataEntities = e.getDataEntities();
      if (null == dataEntities || Objects.equals(0, dataEntities.length))
      {
        return;
      }
      // 收集主实体ID
      Set<String> mainIdSet = new HashSet<>(8);
      // Null entries are skipped, and ids are read as strings to match the string id set that the
      // service request takes.
      for (DynamicObject dyn : dataEntities)
      {
        if (null != dyn)
        {
          mainIdSet.add(dyn.getString("id"));
        }
      }
      // Written back into the variables so the defaulted flag is seen by the log request built
      // from this map.
      variables.put("ENTSAVE_PERMLOG",
          StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));

      // Each log field uses the caller's variable when it is non-empty, else a fixed default; the
      // form number falls back to the type name of the first entity.
      String defaultFormFlag =
          StringUtils.isEmpty(variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
      String defaultPermlogBusitype =
          StringUtils.isEmpty(variables.get("permlog_busitype")) ? "admingroupperm_save" : variables.get("permlog_busitype");
      String defaultOp =
          StringUtils.isEmpty(variables.get("permlog_op")) ? "save" : variables.get("permlog_op");
      String defaultOpbtn =
          StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getSave() : variables.get("permlog_opbtn");
      String defaultPermlogInterfacemethod =
          StringUtils.isEmpty(variables.get("permlog_interfacemethod")) ? "kd.bos.permission.opplugin.validator.save.admingroup.AdmGrpBizUnitSaveOp.endOperationTransaction" : variables.get("permlog_interfacemethod");
      String batchimport = variables.get("batchimport");
      // A batch import replaces both op and button, even when permlog_op or permlog_opbtn was
      // supplied.
      if(Objects.equals("true", batchimport)){
        defaultOp = "importdata";
        defaultOpbtn = ConstantsHelper.getImportData();
      }
      String currbizappNum = variables.get("currbizappid");
      // Defaults the app number to devportal and stores it, so the log request and the service
      // request see the same app.
      if(StringUtils.isEmpty(currbizappNum)){
        currbizappNum = "devportal";
        variables.put("currbizappid", currbizappNum);
      }
      PermLogReq permLogReq =  PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype, defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);

      // preDataMap is passed on still compressed, while the two group maps are decompressed and
      // parsed here; each stays null when its variable is empty.
      String preDataMapStr = variables.get("preDataMap");
      Map<String, AdmGroup> preAdmGroupMap = null;
      String preAdmGroupMapStr = variables.get("preAdmGroupMap");
      if (StringUtils.isNotEmpty(preAdmGroupMapStr)) {
        String uncompress = StrUtil.uncompress(preAdmGroupMapStr);
        preAdmGroupMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<String, AdmGroup>>() {});
      }
      Map<Long, Set<Long>> preAdmUserIdSetMap = null;
      String preAdmUserIdSetMapStr = variables.get("preAdmUserIdSetMap");
      if (StringUtils.isNotEmpty(preAdmUserIdSetMapStr)) {
        String uncompress = StrUtil.uncompress(preAdmUserIdSetMapStr);
        preAdmUserIdSetMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<Long, Set<Long>>>() {});
      }
      // The cache-clearing and excess-data flags are passed as the raw variable strings, which are
      // null when they are not set.
      AdmGrpOperationReq afterSaveReq =  PermBuilder.of(AdmGrpOperationReq::new)
          .with(PermOperationReq::setCurAppNum, currbizappNum)
          .with(PermOperationReq::setCurFormNum, defaultFormFlag)
          .with(PermOperationReq::setMainIdSet, mainIdSet)
          .with(PermOperationReq::setPermLogReq, permLogReq)
          .with(PermOperationReq::setPreDataMapStr, preDataMapStr)
          .with(AdmGrpOperationReq::setPreAdmGroupMap, preAdmGroupMap)
          .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, preAdmUserIdSetMap)
          .with(PermOperationReq::setNeedClearAllCache, variables.get("NEED_CLEARALLCACHE"))
          .with(PermOperationReq::setDoDelExcessData, variables.get("DO_DELEXCESSDATA"))
          .build();
      // The service is looked up by name, and afterMainEntitySave receives the saved ids together
      // with the pre-save maps recorded by the begin hook.
      IPermExt admGrpBizUnitService = PermServiceFactory.getService("AdmGrpBizUnitService");
      admGrpBizUnitService.afterMainEntitySave(afterSaveReq);

    }
    catch (Exception ex)
    {
      // Same handling as the begin hook: the error is logged with the method name and rethrown as
      // a business exception with the cause's message.
      log.error("{}.{} error.", this.getClass().getSimpleName(),
          Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
      throw new KDBizException(
          String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
              ex.getMessage()));
    }
  }
}

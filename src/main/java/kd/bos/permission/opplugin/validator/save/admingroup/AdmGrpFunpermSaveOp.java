/*
 * Plugin for saving admin-group function permissions. It adds a save validator. Inside the
 * transaction it takes a snapshot of the state before the save. After the save it passes that
 * snapshot, with log settings, to the "AdmGrpFunpermService" extension. beginOperationTransaction
 * stores three compressed JSON strings in the operation option variables (preDataMap,
 * preAdmGroupMap, preAdmUserIdSetMap), and endOperationTransaction reads them back from there.
 * Each transaction hook logs any exception and rethrows it as a KDBizException with a localized
 * "save failed" message.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 管理员组功能权限保存插件
 */
public class AdmGrpFunpermSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AdmGrpFunpermSaveOp.class);

    /**
     * Returns the option's variable map, or a new empty map when the option has none, so callers
     * can get and put without null checks; entries put into that fallback map stay local to the
     * caller.
     */
    private Map<String, String> getOptionVariables(){
        //获取内存变量
        Map<String, String> variables = this.getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加校验器
        e.getValidators().add(new AdmGrpFunpermSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);

            // 获取内存变量
            Map<String, String> variables = getOptionVariables();

            DynamicObject[] dataEntities = e.getDataEntities();
            // With no entities there is nothing to snapshot, so none of the three variables is
            // written.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            // 保存前-临时变量记录
            String preDataMapStr = variables.get("preDataMap");
            //为空，表示此步操作是首次执行，保留原始数据即可，避免多次setVariableValue查询
            if (!StringUtils.isEmpty(preDataMapStr)) {
                // The early return also skips rewriting the admin-group and user maps, so all
                // three snapshots keep their values from the first run.
                return;
            }
            // Primary keys are turned into strings and collected into a set, so duplicate keys are
            // queried once.
            Set<String> mainIdSet = Arrays.stream(dataEntities)
                    .map(x -> String.valueOf(x.getPkValue()))
                    .collect(Collectors.toSet());
            // Only the main-id set is used as a filter; every other criterion is left null.
            GetAdmGrpFunpermReq req = new GetAdmGrpFunpermReq(mainIdSet, null, null, null,
                    null, null, null, null, null);
            Map<Long, Set<AdmGrpFunperm>> adminGroupFunpermSetMap = AdmGrpFunpermService.getAdmGrpFunpermSetMap(req);
            // Jackson writes the Long map keys as JSON object keys, which are strings; the JSON is
            // compressed before it is stored in the option.
            this.getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupFunpermSetMap)));

            // These start as empty maps so that, with the permission log off, "{}" is still stored
            // in compressed form and the end step finds valid JSON.
            Map<Long, AdmGroup> preAdmGroupMap = new HashMap<>(0);
            Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(0);
            // Entities that share a group collapse into one id, e.g. groups 10, 10, 20 give {10,
            // 20}.
            Set<Long> adminGroupIdSet = Arrays.stream(dataEntities).map(x -> x.getLong("usergroup_id")).collect(Collectors.toSet());
            // Group info and group membership are fetched only when the permission log is enabled;
            // otherwise the empty maps are stored.
            if (PermCommonUtil.isEnablePermLog() &&
                    CollectionUtils.isNotEmpty(adminGroupIdSet)) {
                // 获取管理员组基础信息Map
                preAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
                // 获取管理员组-用户Map
                preAdmUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIdSet, true);
            }
            this.getOption().setVariableValue("preAdmGroupMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmGroupMap)));
            this.getOption().setVariableValue("preAdmUserIdSetMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmUserIdSetMap)));

        }catch(Exception ex){
            // Index 1 of the current thread's stack trace is the frame of this method, so the log
            // names the failing hook.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            // The exception message fills the %1$s slot of the localized text, so the caller sees
            // the underlying cause.
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);

            // 获取内存变量
            Map<String, String> variables = getOptionVariables();

            // With no entities, afterMainEntitySave is never called.
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            // Null entries are skipped; ids here come from the "id" property as strings.
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null == dyn) {
                    continue;
                }
                mainIdSet.add(dyn.getString("id"));
            }

            //获取是否写日志标识，未传值时默认1
            variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
            // permlog_formnum: 操作发生的单据编码
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
            // permlog_busitype 业务类型
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype")) ? "admingroupperm_save" : variables.get("permlog_busitype");
            // permlog_op 操作名称
            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "save" : variables.get("permlog_op");
            // permlog_opbtn 操作按钮
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getSave() : variables.get("permlog_opbtn");
            // permlog_interfacemethod 触发方法
            String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod")) ?
                    "kd.bos.permission.opplugin.validator.save.admingroup.AdmGrpFunpermSaveOp.endOperationTransaction" : variables.get("permlog_interfacemethod");

            String batchimport = variables.get("batchimport");
            //导入的日志特殊处理
            if (Objects.equals("true", batchimport)) {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
            }

            // 获取当前应用编码,未传值时默认devportal
            String currbizappNum = variables.get("currbizappid");
            // The default is also put back into the variables so the log request built below sees
            // the same app number.
            if (StringUtils.isEmpty(currbizappNum)) {
                currbizappNum = "devportal";
                variables.put("currbizappid", currbizappNum);
            }
            // 获取日志请求
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag,
                    defaultPermlogBusitype,
                    defaultOp,
                    defaultOpbtn,
                    defaultPermlogInterfacemethod);

            // 保存前-临时变量
            String preDataMapStr = variables.get("preDataMap");

            // Stays null when the variable is absent; the keys are read back as strings, which is
            // the form JSON object keys take.
            Map<String, AdmGroup> preAdmGroupMap = null;
            String preAdmGroupMapStr = variables.get("preAdmGroupMap");
            if (StringUtils.isNotEmpty(preAdmGroupMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmGroupMapStr);
                preAdmGroupMap = new ObjectMapper().readValue(uncompress,
                        new TypeReference<Map<String, AdmGroup>>() {
                        });

            }

            // Jackson turns the JSON key strings back into Long keys here; the map stays null if
            // the variable is missing.
            Map<Long, Set<Long>> preAdmUserIdSetMap = null;
            String preAdmUserIdSetMapStr = variables.get("preAdmUserIdSetMap");
            if (StringUtils.isNotEmpty(preAdmUserIdSetMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmUserIdSetMapStr);
                preAdmUserIdSetMap = new ObjectMapper().readValue(uncompress,
                        new TypeReference<Map<Long, Set<Long>>>() {
                        });
            }


            // preDataMapStr is passed on still compressed, unlike the two maps decoded above;
            // NEED_CLEARALLCACHE and DO_DELEXCESSDATA are passed on raw and may be null.
            AdmGrpOperationReq afterSaveReq = PermBuilder.of(AdmGrpOperationReq::new)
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
            // The extension is looked up by name, and the post-save work is done by
            // afterMainEntitySave with the request built above.
            IPermExt permExt = PermServiceFactory.getService("AdmGrpFunpermService");
            permExt.afterMainEntitySave(afterSaveReq);


        } catch (Exception ex) {
            // Same handling as in beginOperationTransaction: log with the method name, then
            // rethrow as a localized business exception.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }

}

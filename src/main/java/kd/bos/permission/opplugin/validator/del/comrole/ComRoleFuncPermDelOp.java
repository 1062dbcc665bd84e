/*
 * Deletes common-role function permissions as an operation plugin that registers
 * ComRoleFuncPermDelValidator and uses the option's variables to carry state between its hooks.
 * Inside the transaction, unless preDataMap is already set, it reads the current function
 * permissions for the ids being deleted and stores them compressed under preDataMap. It also
 * stores the base data of their roles under preComRoleBaseMap, which holds real data only when
 * permission logging is on. When the transaction ends it fills in log defaults, restores the role
 * base map and sends everything to ComRoleFuncPermService's afterDel. Exceptions in either
 * transaction hook are logged and rethrown as a KDBizException.
 */
package kd.bos.permission.opplugin.validator.del.comrole;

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
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.comrole.get.ComRoleOperationReq;
import kd.bos.permission.model.perm.req.comrole.get.GetComRoleFuncPermReq;
import kd.bos.permission.service.comrole.ComRoleFuncPermService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ComRoleFuncPermDelOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(ComRoleFuncPermDelOp.class);
    /**
     * Entity id handed to FormHelper to build the set that is stored under ignorerefentityids.
     */
    private static final String[] PERM_IGNOREREFENTITYIDS = {"perm_rolefuncperm"};

    /**
     * Returns the option's variable map, or a new empty map that is not attached to the option
     * when it has none.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
        this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
        // The validator rejects rows whose common role the current user may not modify.
        e.getValidators().add(new ComRoleFuncPermDelValidator());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            String preDataMapStr = variables.get("preDataMap");
            // A preDataMap already present is kept, and the role base map is then not rebuilt
            // either.
            if (!StringUtils.isEmpty(preDataMapStr)) {
                return;
            }
            Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
            // Only the main ids are given; every other filter of the request is null.
            GetComRoleFuncPermReq req = new GetComRoleFuncPermReq(mainIdSet,null,null,null,null,null,null,null,null);
            Map<String, Set<ComRoleFuncPerm>> comRoleFuncPermSetMap = ComRoleFuncPermService.getComRoleFuncPermSetMap(req);
            this.getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(comRoleFuncPermSetMap)));
            Map<String, ComRole> preComRoleBaseMap = new HashMap<>(0);
            // The keys of the function-permission map are used as the common role ids.
            Set<String> comRoleIdSet = comRoleFuncPermSetMap.keySet();
            // When logging is off or no roles were found the map stays empty and is stored as the
            // compressed form of the JSON text {}.
            if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(comRoleIdSet)) {
                preComRoleBaseMap = PermRoleHelper.getComRoleBaseMap(comRoleIdSet, null);
            }
            this.getOption().setVariableValue("preComRoleBaseMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preComRoleBaseMap)));
        } catch (Exception ex) {
            // Frame 1 of the stack trace is normally the method that is running, so the log names
            // this hook.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            // Here the base hook runs first, so it still runs when afterDel later fails.
            super.endOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null != dyn) {
                    mainIdSet.add(dyn.getString("id"));
                }
            }
            // ENTSAVE_PERMLOG defaults to "1"; the put only reaches the option when the option had
            // a variable map of its own.
            variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
            // Each log setting takes the caller's variable when it is non-empty and a default
            // otherwise; for example, with no permlog_busitype the business type becomes
            // common_role_del.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype")) ? "common_role_del" : variables.get("permlog_busitype");
            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "delete" : variables.get("permlog_op");
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getDel() : variables.get("permlog_opbtn");
            String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod")) ? "ComRoleFuncPermDelOp.endOperationTransaction" : variables.get("permlog_interfacemethod");
            String batchimport = variables.get("batchimport");
            // Batch import overrides operation and button even when the caller gave them:
            // permlog_op delete with batchimport "true" still yields importdata.
            if (Objects.equals("true", batchimport)) {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
            }
            String currbizappNum = variables.get("currbizappid");
            if (StringUtils.isEmpty(currbizappNum)) {
                // The default app is written back into the variables so wrapOperPermLogReq, which
                // receives the map, sees the same value.
                currbizappNum = "devportal";
                variables.put("currbizappid", currbizappNum);
            }
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype, defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);
            // Forwarded still compressed; only the role base map is restored here.
            String preDataMapStr = variables.get("preDataMap");
            Map<String, ComRole> preComRoleBaseMap = null;
            String preComRoleBaseMapStr = variables.get("preComRoleBaseMap");
            if (StringUtils.isNotEmpty(preComRoleBaseMapStr)) {
                String uncompress = StrUtil.uncompress(preComRoleBaseMapStr);
                // The TypeReference keeps the generic type so Jackson builds ComRole values
                // instead of plain maps; with no stored value the field stays null.
                preComRoleBaseMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<String, ComRole>>() {
                });
            }

            //直接使用链式PermBuilder实现PermOperationReq的set入参
            ComRoleOperationReq afterDelReq = PermBuilder.of(ComRoleOperationReq::new)
                    .with(PermOperationReq::setCurAppNum,currbizappNum)
                    .with(PermOperationReq::setCurFormNum,defaultFormFlag)
                    .with(PermOperationReq::setMainIdSet,mainIdSet)
                    .with(PermOperationReq::setPermLogReq,permLogReq)
                    .with(PermOperationReq::setPreDataMapStr,preDataMapStr)
                    .with(ComRoleOperationReq::setPreComRoleBaseMap,preComRoleBaseMap)
                    .with(PermOperationReq::setNeedClearAllCache,variables.get("NEED_CLEARALLCACHE"))
                    .with(PermOperationReq::setDoDelExcessData,variables.get("DO_DELEXCESSDATA"))
                    .build();

            ((IPermExt) PermServiceFactory.getService("ComRoleFuncPermService")).afterDel(afterDelReq);
        } catch (Exception ex) {
            // Same handling as the begin hook: logged with the method name from the stack trace,
            // then rethrown with resource key RoleDelOP_0.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }
}

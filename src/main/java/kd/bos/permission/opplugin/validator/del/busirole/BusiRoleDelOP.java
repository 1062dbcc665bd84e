/*
 * Deletes business roles as an operation plugin by passing data from one hook to the next through
 * the operation option's variables. Before validation it stores a comma-joined entity-number set
 * under ignorerefentityids. Inside the transaction it builds an event image of the roles being
 * deleted, but only when preDataMap is still empty, and saves it compressed under preDataMap. When
 * the transaction ends it sends the role ids, that image and a log request to the business-role
 * service's afterDel. Any exception in either transaction hook is logged and rethrown as a
 * KDBizException with a localized failure message.
 */
package kd.bos.permission.opplugin.validator.del.busirole;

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
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.BusiRoleAfterDelReq;
import kd.bos.permission.service.BusiRoleService;
import kd.bos.util.StringUtils;

public class BusiRoleDelOP extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(BusiRoleDelOP.class);
    /**
     * Entity ids handed to FormHelper to build the set that is stored under ignorerefentityids.
     */
    private static final String[] PERM_IGNOREREFENTITYIDS = {"perm_userrole", "perm_userrole_multype"};
    /**
     * The service is looked up by name on every call rather than held in a field.
     */
    private static BusiRoleService getBusiRoleService() {
        return PermServiceFactory.getService("BusiRoleService");
    }
    /**
     * Returns the option's variable map, or a new empty map when the option has none; writes to
     * that new map are not kept on the option, so values that must outlive the call are stored
     * with setVariableValue.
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
        // The set is joined with commas, so an empty set stores an empty string.
        this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
    }
    @SuppressWarnings("unchecked")
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            // A null or empty batch has nothing to snapshot.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            Map<String, String> variables = getOptionVariables();
            String preDataMapStr = variables.get("preDataMap");
            // An existing preDataMap is kept as it is, so a snapshot already supplied in the
            // variables is never overwritten.
            if (!StringUtils.isEmpty(preDataMapStr)) {
                return;
            }
            // Ids are the string forms of the primary keys; duplicates collapse in the set.
            Set<String> bizRoleIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
            Map<String, Object> preDataMap = PermBusiRoleLogHelper.busiRoleEventImage(bizRoleIdSet, false, true);
            // Option variables hold only strings, so the image is written to JSON with Jackson and
            // compressed through StrUtil.
            this.getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preDataMap)));
        } catch (Exception ex) {
            log.error("BusiRoleDelOP.beginOperationTransaction error.", ex);
            // The message comes from resource key RoleDelOP_0, with the exception's message put in
            // place of %1$s.
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            Set<String> bizRoleIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null != dyn) {
                    // Ids are read from the id property; null entries in the array are skipped.
                    bizRoleIdSet.add(dyn.getString("id"));
                }
            }
            Map<String, String> variables = this.getOptionVariables();
            // The entity number is taken from the first entity's type, so the whole batch is
            // treated as that one type.
            String entNum = dataEntities[0].getDynamicObjectType().getName();
            // Log request with business type busirole_role_del, operation delete and the delete
            // button constant; the variables map is passed along for any caller-supplied log
            // settings.
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, entNum, "busirole_role_del", "delete", ConstantsHelper.getDel(), "kd.bos.permission.opplugin.validator.del.busirole.BusiRoleDelOP.endOperationTransaction");
            // Passed to the service still compressed; it is null when nothing was stored in the
            // begin hook.
            String preDataMapStr = variables.get("preDataMap");
            String appNum = variables.get("currbizappid");

            //直接使用链式PermBuilder实现PermOperationReq的set入参
            getBusiRoleService().afterDel(PermBuilder.of(BusiRoleAfterDelReq::new)
                    .with(PermOperationReq::setCurAppNum,appNum)
                    .with(PermOperationReq::setMainIdSet,bizRoleIdSet)
                    .with(PermOperationReq::setPermLogReq,permLogReq)
                    .with(PermOperationReq::setPreDataMapStr,preDataMapStr)
                    .build());

            // The base hook runs only after afterDel returns, so a failure in afterDel skips it.
            super.endOperationTransaction(e);
        } catch (Exception ex) {
            log.error("BusiRoleDelOP.afterExecuteOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }
}

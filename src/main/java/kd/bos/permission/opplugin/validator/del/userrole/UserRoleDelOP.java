/*
 * Runs the delete operation for user-role assignment records. Before validation it publishes a
 * comma-joined list of ignored entity ids in option variable "ignorerefentityids" and registers
 * UserRoleDelValidator. When the transaction begins, it reads the dimension info of the rows about
 * to be deleted, serializes it to JSON, compresses it and stores it in option variable
 * "delUserRoleDimMap", unless a caller already supplied that variable. When the transaction ends,
 * it decodes that snapshot, keeps only the keys still among the operation's entities, and passes
 * them with an operation log request to the user-role service's afterDel. A failure in either
 * transaction step is logged and rethrown as KDBizException with a localized "delete failed"
 * message.
 */
package kd.bos.permission.opplugin.validator.del.userrole;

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
import kd.bos.entity.plugin.args.AfterOperationArgs;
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
import kd.bos.permission.model.perm.req.bat.afterdel.UserComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.permission.service.UserRoleService;
import kd.bos.util.StringUtils;

/**
 * 删除人员所属角色单据业务插件
 * */
public class UserRoleDelOP extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(UserRoleDelOP.class);

    //忽略权限实体id
    private static final String[] PERM_IGNOREREFENTITYIDS = new String[]{"perm_userrole", "perm_userrole_multype"};

    /**
     * The ignore list must be in the option variables before validators run, since the variables
     * are shared with the validator through the same option.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 获得忽略的实体id的集合
        Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
        //设置变量
        this.getOption().setVariableValue("ignorerefentityids",String.join(",",ignorerefentityNumSet));
        // 新增单据级校验器
        e.getValidators().add(new UserRoleDelValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * Falls back to an empty map when the option has no variables, so callers can call get without
     * a null check. The fallback map is not attached to the option, so anything put into it is not
     * kept.
     */
    private Map<String,String> getOptionVariables(){
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8):variables;
        return variables;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);

            // 所有删除的数据
            DynamicObject[] dataEntities = e.getDataEntities();
            // Stops early when there is nothing to delete, so no dimension lookup runs.
            if (null == dataEntities || Objects.equals(0,dataEntities.length)) {
                return;
            }
            Map<String, String> variables = getOptionVariables();

            // 被删除数据的维度信息（压缩后的字符串）
            String delUserRoleDimMapStr = variables.get("delUserRoleDimMap");
            // A snapshot already present in the variables is kept as is. Only an empty or missing
            // value triggers the lookup by primary keys.
            if (StringUtils.isEmpty(delUserRoleDimMapStr)) {
                // Primary keys are turned into strings so they match the string keys of the
                // dimension map and of the later filter in endOperationTransaction.
                Set<String> userRoleFidSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
                 // 被删除数据的维度信息，key=人员角色主键
                Map<String, UserRoleDim> userRoleDimMap = UserRoleService.getUserRoleDimMap(new GetUserRoleDimReq(2, userRoleFidSet,
                        null, null, null,
                        null, null, null, null));

                // 在删除前缓存被删除数据的维度信息
                getOption().setVariableValue("delUserRoleDimMap", StrUtil.compress(new ObjectMapper().writeValueAsString(userRoleDimMap)));
            }
        } catch (Exception ex) {
            log.error("UserRoleDelOP.beginOperationTransaction error.",ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);

            // 所有删除的数据
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0,dataEntities.length)) {
                return;
            }
            Map<String, String> variables = getOptionVariables();
            // 被删除数据的维度信息（压缩后的字符串）
            String delUserRoleDimMapStr = variables.get("delUserRoleDimMap");
            // A missing snapshot becomes an empty map, so afterDel is still called, with no
            // dimension entries.
            Map<String, UserRoleDim> delUserRoleDimMap = StringUtils.isEmpty(delUserRoleDimMapStr) ? new HashMap<>(1)
                    : new ObjectMapper().readValue(StrUtil.uncompress(delUserRoleDimMapStr), new TypeReference<Map<String, UserRoleDim>>() {
            });
            // 删除成功的实体对象
            Set<String> userRoleFidSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
            // Keeps only snapshot entries whose key is still among the operation's entities. For
            // example, snapshot keys {A,B,C} with end entities {A,C} leave {A,C}, and B is
            // dropped.
            for (Iterator<Map.Entry<String, UserRoleDim>> it = delUserRoleDimMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, UserRoleDim> entry = it.next();
                if (!userRoleFidSet.contains(entry.getKey())) {
                    it.remove();
                }
            }

            // The log form number is taken from the first entity's type name, which is used for
            // the whole batch.
            String defaultFormNum = dataEntities[0].getDynamicObjectType().getName();

            // 操作之后的操作 的 操作记录日志信息
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormNum, "common_role_assignuserlist_del", "delete", ConstantsHelper.getDel(), "kd.bos.permission.opplugin.validator.del.userrole.UserRoleDelOP.endOperationTransaction");
            // 删除之后操作所有数据，删除单据信息，和操作日志
            UserComRoleAfterDelReq afterDelReq = PermBuilder.of(UserComRoleAfterDelReq::new)
                    .with(PermOperationReq::setPermLogReq, permLogReq)
                    .with(UserComRoleAfterDelReq::setDelUserRoleDimMap, delUserRoleDimMap)
                    .build();
            // afterDel receives the log request and the filtered dimension map in one request.
            getUserRoleService().afterDel(afterDelReq);
        } catch (Exception ex) {
            log.error("UserRoleDelOP.endOperationTransaction error.",ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }

    /**
     * Looks the service up by name on every call and holds no reference to it.
     */
    private static UserRoleService getUserRoleService() {
        return PermServiceFactory.getService("UserRoleService");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }
}

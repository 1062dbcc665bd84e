/*
 * Guards deletion of administrator groups and runs the follow-up work once they are deleted. Each
 * phase first checks PermCommonUtil.permEnableEntityOperservice on the option variables and does
 * nothing if it rejects them. When it accepts them, onAddValidators registers AdmGrpDelValidator
 * and names the entities to skip in reference checks. beginOperationTransaction stores a
 * compressed JSON snapshot of the groups as the "preDataMap" variable. endOperationTransaction
 * reads that variable back, together with logging overrides, and passes it to the admin group
 * service's afterDel. Any exception in either transaction phase is logged and rethrown as a
 * KDBizException carrying a localized "delete failed" message.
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
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.util.StringUtils;

public class AdmGrpDelOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AdmGrpDelOp.class);

    /**
     * 删除时忽略引用检查的实体编码
     */
    private static final String[] PERM_IGNOREREFENTITYIDS = new String[] { "perm_admingroup", "perm_admingroupfunperm",
            "perm_admingroupbizunit", "perm_admingrouporg", "perm_admingroupadduser", "perm_admingroupapp",
            "perm_useradmingroup" };

    /**
     * Always returns a non-null map. When the option has no variables, the new HashMap is not set
     * on the option, so later puts into it stay local to the caller.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        Map<String, String> variables = getOptionVariables();

        if (!PermCommonUtil.permEnableEntityOperservice(variables)) {
            return;
        }
        Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
        // The framework reads "ignorerefentityids" as a single comma-joined string, so the set is
        // flattened with String.join.
        getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));

        // The validator is registered only when the service check above passes; otherwise deletion
        // runs without these admin-group rules.
        e.getValidators().add(new AdmGrpDelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();

            if (!PermCommonUtil.permEnableEntityOperservice(variables)) {
                return;
            }
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            String preDataMapStr = variables.get("preDataMap");
            // The snapshot is taken only if no caller has already supplied "preDataMap", so an
            // upstream value wins and is never overwritten. It must be captured here, before the
            // rows are deleted, because afterwards the group data can no longer be loaded.
            if (StringUtils.isEmpty(preDataMapStr)) {
                Set<Long> mainIdSet =
                    Arrays.stream(dataEntities).map(x -> (Long)x.getPkValue()).collect(Collectors.toSet());
                Map<Long, AdmGrp> admGrpMap = AdminGroupService.getAdmGrpMap(
                    new GetAdmGrpReq(mainIdSet, true, true, true));
                // The map is serialized with Jackson and compressed by StrUtil.compress so it fits
                // in a string option variable. endOperationTransaction forwards it unchanged as
                // preDataMapStr.
                getOption().setVariableValue("preDataMap",
                    StrUtil.compress(new ObjectMapper().writeValueAsString(admGrpMap)));
            }
        } catch (Exception ex) {
            log.error("{}.{} error.", this.getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(
                String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();

            if (!PermCommonUtil.permEnableEntityOperservice(variables)) {
                return;
            }
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            // Ids are collected as strings from the "id" field here, unlike the Long primary keys
            // in beginOperationTransaction. Null entities are skipped.
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null != dyn) {
                    mainIdSet.add(dyn.getString("id"));
                }
            }

            // 日志增加内容
            variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG"))
                ? "1" : variables.get("ENTSAVE_PERMLOG"));

            // Each permlog_* variable overrides its default only when non-empty. For example, with
            // no "permlog_formnum", the first entity's type name becomes the form flag.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum"))
                ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");

            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype"))
                ? "admingroup_del" : variables.get("permlog_busitype");

            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op"))
                ? "delete" : variables.get("permlog_op");

            // 未设置则固定为"删除"（操作按钮）
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn"))
                ? ConstantsHelper.getDel() : variables.get("permlog_opbtn");

            String defaultPermlogInterfacemethod =
                StringUtils.isEmpty(variables.get("permlog_interfacemethod"))
                    ? "AdmGrpDelOp.endOperationTransaction" : variables.get("permlog_interfacemethod");

            String batchimport = variables.get("batchimport");

            // A "true" batchimport overrides both the op and the button, even if permlog_op or
            // permlog_opbtn were supplied.
            if (Objects.equals("true", batchimport)) {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
            }

            String currbizappNum = variables.get("currbizappid");
            // The "devportal" default is also written back into variables, so wrapOperPermLogReq
            // below sees the same app number that goes into the request.
            if (StringUtils.isEmpty(currbizappNum)) {
                currbizappNum = "devportal";
                variables.put("currbizappid", currbizappNum);
            }

            // 封装权限日志数据
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype,
                defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);

            String preDataMapStr = variables.get("preDataMap");
            // The three flag variables are passed through as raw strings and may be null when the
            // caller did not set them.
            AdmGrpOperationReq afterDelReq = PermBuilder.of(AdmGrpOperationReq::new)
                .with(PermOperationReq::setCurAppNum, currbizappNum)
                .with(PermOperationReq::setCurFormNum, defaultFormFlag).with(PermOperationReq::setMainIdSet, mainIdSet)
                .with(PermOperationReq::setPermLogReq, permLogReq)
                .with(PermOperationReq::setPreDataMapStr, preDataMapStr)
                .with(PermOperationReq::setNeedClearAllCache,
                    variables.get("NEED_CLEARALLCACHE"))
                .with(PermOperationReq::setDoDelExcessData, variables.get("DO_DELEXCESSDATA"))
                .with(PermOperationReq::setAlreadyCheckBusiParam,
                    variables.get("ALREADY_CHECKBUSIPARAM"))
                .build();

            // 执行管理员组删除后的业务
            ((IPermExt)PermServiceFactory.getService("AdminGroupService")).afterDel(afterDelReq);

        } catch (Exception ex) {
            log.error("{}.{} error.", this.getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(
                String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }
}

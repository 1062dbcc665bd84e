/*
 * Registers the save validator, snapshots the saved records' existing user/admin-group links
 * before the transaction, and hands that snapshot to the admin-group service after it. Both
 * transaction hooks share state only through the option variables. beginOperationTransaction
 * stores the snapshot under "preDataMap" as compressed JSON. endOperationTransaction reads it
 * back, builds a permission-log request with defaults, and passes both to afterMainEntitySave. If
 * the begin step never stored a snapshot, the after-save request carries a null preDataMapStr.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.ConstantsHelper;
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

/**
 * 要保存的用户的数据有效性和管理员权限已由校验器校验，此处不再重复校验。
 */
public class UserAdmGrpSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(UserAdmGrpSaveOp.class);

    /**
     * Never returns null: when the option has no variable map, an empty HashMap is used instead.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * The validator added here runs before the transaction hooks, so the records they see have
     * already passed its group, scheme and user-range checks.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new UserAdmGrpSaveValidator());
    }

    /**
     * Only delegates to the base class and adds nothing of its own.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * Runs before the save is committed, so the assignments it reads are the state before this
     * operation changes them.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);

            Map<String, String> variables = this.getOptionVariables();
            DynamicObject[] dataEntities = e.getDataEntities();
            // A null or empty record array takes no snapshot; the end hook returns early in the
            // same case.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            // 在事务发生前获取。
            String preDataMapStr = variables.get("preDataMap");
            // A non-empty "preDataMap" already in the options is kept as is, so the first snapshot
            // taken is the one the end hook uses.
            if (!StringUtils.isEmpty(preDataMapStr)) {
                // 已存在，不重复。
            } else {
                // 不存在则获取。
                Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue()))
                        .collect(Collectors.toSet());
                // Only the main ids filter the query; the other five criteria are null.
                GetUserAdmGrpReq req = new GetUserAdmGrpReq(mainIdSet, null, null, null, null, null);
                Map<Long, Set<UserAdmGrp>> userAdmGrpSetMap = UserAdmGrpService.getUserAdmGrpSetMap(req);
                // 压缩后放入option变量，供事务结束后使用。
                this.getOption().setVariableValue("preDataMap",
                    StrUtil.compress(new ObjectMapper().writeValueAsString(userAdmGrpSetMap)));
            }

        } catch (Exception ex) {
            // Any failure, including JSON serialization, is logged with this method's name and
            // rethrown as a KDBizException carrying the original message, which aborts the save.
            log.error("{}.{} error.", this.getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(
                String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
                    ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);
            Map<String, String> variables = this.getOptionVariables();

            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            // Ids are read from the "id" field as strings, and null entries are skipped.
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null == dyn) {
                    continue;
                }
                mainIdSet.add(dyn.getString("id"));
            }

            // 写日志。
            variables.put("ENTSAVE_PERMLOG",
                StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
            // Each log setting takes its option variable when non-empty and otherwise a default;
            // for example, with no "permlog_formnum" the form flag is the entity type name of the
            // first record.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum"))
                ? dataEntities[0].getDynamicObjectType().getName()
                : variables.get("permlog_formnum");
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype")) ? "admin_add"
                : variables.get("permlog_busitype");
            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "save" : variables.get("permlog_op");
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getSave()
                : variables.get("permlog_opbtn");
            String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod"))
                ? "UserAdmGrpSaveOp.endOperationTransaction"
                : variables.get("permlog_interfacemethod");

            // Only the exact string "true" switches to import mode, and it then overrides any
            // "permlog_op"/"permlog_opbtn" supplied by the caller.
            String batchimport = variables.get("batchimport");
            if (Objects.equals("true", batchimport)) {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
            }

            // The "devportal" default is written back into the variables so that
            // wrapOperPermLogReq below sees the same app number as the request.
            String currbizappNum = variables.get("currbizappid");
            if (StringUtils.isEmpty(currbizappNum)) {
                currbizappNum = "devportal";
                variables.put("currbizappid", currbizappNum);
            }

            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype,
                defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);

            // 在事务发生前获取
            String preDataMapStr = variables.get("preDataMap");

            // "NEED_CLEARALLCACHE" and "DO_DELEXCESSDATA" are passed through as raw strings and
            // may be null.
            PermOperationReq afterSaveReq = PermBuilder.of(PermOperationReq::new)
                .with(PermOperationReq::setCurAppNum, currbizappNum)
                .with(PermOperationReq::setCurFormNum, defaultFormFlag).with(PermOperationReq::setMainIdSet, mainIdSet)
                .with(PermOperationReq::setPermLogReq, permLogReq)
                .with(PermOperationReq::setPreDataMapStr, preDataMapStr)
                .with(PermOperationReq::setNeedClearAllCache, variables.get("NEED_CLEARALLCACHE"))
                .with(PermOperationReq::setDoDelExcessData, variables.get("DO_DELEXCESSDATA")).build();
            // The service is looked up by name, and its afterMainEntitySave does the post-save
            // work using the pre-save snapshot.
            IPermExt service = PermServiceFactory.getService("UserAdmGrpService");
            service.afterMainEntitySave(afterSaveReq);

        } catch (Exception ex) {
            // A failure here is logged and rethrown as a KDBizException, so the operation reports
            // a save failure.
            log.error("{}.{} error.", this.getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(
                String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
                    ex.getMessage()));
        }
    }
}

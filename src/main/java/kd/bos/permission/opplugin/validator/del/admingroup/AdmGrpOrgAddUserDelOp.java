/*
 * Registers the delete validator for AdmGrpOrgAddUser records, snapshots their pre-delete state
 * inside the transaction, and hands that snapshot to the service's afterDel hook when the
 * transaction ends. The two transaction callbacks share state only through the operation option's
 * string variables. beginOperationTransaction must therefore run first for "preDataMap",
 * "preAdmGroupMap" and "preAdmUserIdSetMap" to be present. Each snapshot is written as JSON with
 * Jackson and compressed with StrUtil, and the end callback reverses that. Both callbacks log any
 * exception and rethrow it as a KDBizException with a localised delete-failed message.
 */
package kd.bos.permission.opplugin.validator.del.admingroup;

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
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class AdmGrpOrgAddUserDelOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(AdmGrpOrgAddUserDelOp.class);
    /**
     * Entity ids handed to FormHelper.getIgnoreRefEntNumSet; the resulting numbers are stored,
     * comma-joined, in the "ignorerefentityids" option variable.
     */
    private static final String[] PERM_IGNOREREFENTITYIDS = {"perm_admingroupadduser"};

    /**
     * When the option has no variable map, a new empty map is returned, so puts made on it stay
     * local to the caller and its callees.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 这里获取忽略的引用实体的编号
        Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
        // An empty set is stored as an empty string, since String.join over no elements yields "".
        this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));

        // The validator runs before the transaction and adds per-entity errors for records the
        // current user may not delete.
        e.getValidators().add(new AdmGrpOrgAddUserDelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();
            DynamicObject[] dataEntities = e.getDataEntities();
            // With no selected entities there is nothing to snapshot; endOperationTransaction
            // returns early in the same case.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            // 如果已经初始化，不再重复查询
            String preDataMapStr = variables.get("preDataMap");
            // The snapshot is taken only once per option, so if "preDataMap" is already set, the
            // two log maps are not recomputed either.
            if (StringUtils.isEmpty(preDataMapStr)) {
                // Primary keys as strings, with duplicates collapsed by the set.
                Set<String> mainIdSet =
                        Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue()))
                                .collect(Collectors.toSet());
                // Only the id set is given; the other five filters are null.
                GetAdmGrpOrgAddUserReq req =
                        new GetAdmGrpOrgAddUserReq(mainIdSet, null, null, null, null, null);
                // 保存删除前选中数据原来的信息
                Map<Long, Set<AdmGrpOrgAddUser>> adminGroupOrgAddUserSetMap =
                        AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap(req);

                // The map is keyed by admin group id, and its key set feeds the log lookups below.
                // The compressed string is later passed to afterDel without being decoded.
                this.getOption().setVariableValue("preDataMap", StrUtil
                        .compress(new ObjectMapper().writeValueAsString(adminGroupOrgAddUserSetMap)));

                // Empty defaults make the stored variables hold a serialised "{}" when permission
                // logging is off or no group was found, so the end callback reads them back as
                // empty maps rather than null.
                Map<Long, AdmGroup> preAdmGroupMap = new HashMap<>(0);
                Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(0);
                Set<Long> adminGroupIdSet = adminGroupOrgAddUserSetMap.keySet();
                if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(adminGroupIdSet)) {
                    preAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
                    preAdmUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIdSet, true);
                }

                // Jackson writes map keys as JSON strings, which is why endOperationTransaction
                // reads this map back as Map<String, AdmGroup>.
                this.getOption().setVariableValue("preAdmGroupMap", StrUtil
                        .compress(new ObjectMapper().writeValueAsString(preAdmGroupMap)));
                this.getOption().setVariableValue("preAdmUserIdSetMap", StrUtil
                        .compress(new ObjectMapper().writeValueAsString(preAdmUserIdSetMap)));
            }
        } catch (Exception ex) {
            // Index 1 of the stack trace is this method's frame, because index 0 is getStackTrace
            // itself. The log therefore reads, for example,
            // "AdmGrpOrgAddUserDelOp.beginOperationTransaction error.", with ex attached as the
            // throwable.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            // Only the message of the original exception reaches the user; the stack trace stays
            // in the log.
            throw new KDBizException(String.format(
                ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);
            Map<String, String> variables = getOptionVariables();
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            // Ids come from the "id" field, null entities are skipped, and repeated ids collapse.
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null != dyn) {
                    mainIdSet.add(dyn.getString("id"));
                }
            }

            // Defaults to "1" when absent and keeps any value already set; the put goes into the
            // same map that wrapOperPermLogReq receives.
            variables.put("ENTSAVE_PERMLOG",
                (StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG"))) ? "1" : variables.get("ENTSAVE_PERMLOG"));

            // Each log field takes its option variable when non-empty, otherwise a fixed default;
            // the form number falls back to the first entity's type name.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum"))
                ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype"))
                ? "admingroupperm_save" : variables.get("permlog_busitype");
            String defaultOp =
                StringUtils.isEmpty(variables.get("permlog_op")) ? "delete" : variables.get("permlog_op");
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn"))
                ? ConstantsHelper.getDel()
                : variables.get("permlog_opbtn");

            String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod"))
                ? "AdmGrpOrgAddUserDelOp.endOperationTransaction"
                : variables.get("permlog_interfacemethod");

            // A "true" batchimport overrides op and opbtn even when permlog_op or permlog_opbtn
            // were given explicitly.
            String batchimport = variables.get("batchimport");
            if (Objects.equals("true", batchimport)) {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
            }

            String currbizappNum = variables.get("currbizappid");
            // Written back to the variables so that wrapOperPermLogReq also sees "devportal".
            if (StringUtils.isEmpty(currbizappNum)) {
                currbizappNum = "devportal";
                variables.put("currbizappid", currbizappNum);
            }

            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype, defaultOp,
                defaultOpbtn, defaultPermlogInterfacemethod);

            // Kept compressed; it is null if the begin callback never stored it.
            String preDataMapStr = variables.get("preDataMap");

            // Both maps stay null when their variable is missing, and become empty maps when the
            // stored JSON was "{}".
            Map<String, AdmGroup> preAdmGroupMap = null;
            String preAdmGroupMapStr = variables.get("preAdmGroupMap");
            if (StringUtils.isNotEmpty(preAdmGroupMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmGroupMapStr);
                preAdmGroupMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<String, AdmGroup>>() {
                });
            }

            Map<Long, Set<Long>> preAdmUserIdSetMap = null;
            String preAdmUserIdSetMapStr = variables.get("preAdmUserIdSetMap");
            if (StringUtils.isNotEmpty(preAdmUserIdSetMapStr)) {
                String uncompress = StrUtil.uncompress(preAdmUserIdSetMapStr);
                preAdmUserIdSetMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<Long, Set<Long>>>() {
                });
            }
            // NEED_CLEARALLCACHE and DO_DELEXCESSDATA are passed as raw strings and may be null.
            // The request then goes to the IPermExt service registered as
            // "AdmGrpOrgAddUserService".
            AdmGrpOperationReq afterDelReq = PermBuilder.of(AdmGrpOperationReq::new)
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
            ((IPermExt) PermServiceFactory.getService("AdmGrpOrgAddUserService")).afterDel(afterDelReq);
        } catch (Exception ex) {
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
            throw new KDBizException(String.format(
                ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }
}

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
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
* 管理员组应用删除操作
*/
public class AdmGrpAppDelOp extends AbstractOperationServicePlugIn {
private static final Log log = LogFactory.getLog(AdmGrpAppDelOp.class);
private static final String[] PERM_IGNOREREFENTITYIDS = {"perm_admingroupapp"};
/**
 * Never returns null; when the option has no variable map a new empty map is returned, and writes
 * to that fresh map are not kept in the option.
 */
private Map<String,String> getOptionVariables(){
Map<String, String> variables = getOption().getVariables();
variables = (null == variables) ? new HashMap<>(8) : variables;
return variables;
}
@Override
public void onAddValidators(AddValidatorsEventArgs e) {
super.onAddValidators(e);
// 删除时忽略这些实体对当前数据的引用校验
Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
// Tells the delete operation to skip reference checks from the listed entities, joined as a
// comma-separated list.
getOption().setVariableValue("ignorerefentityids",String.join(",",ignorerefentityNumSet));
e.getValidators().add(new AdmGrpAppDelValidator());
}
@Override
public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
try {
super.beginOperationTransaction(e);
Map<String, String> variables = this.getOptionVariables();
// 获取提交的单据数据
final DynamicObject[] dataEntities = e.getDataEntities();
// Returns without snapshotting when there is nothing to delete.
if (null == dataEntities || Objects.equals(0, dataEntities.length)) return;
String preDataMapStr = variables.get("preDataMap");
// The snapshot is taken only once; if preDataMap is already set, for example by a caller, it is
// kept as it is.
if (StringUtils.isEmpty(preDataMapStr)) {
// 删除前的原始数据，供日志比对
final Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
GetAdmGrpAppReq req = new GetAdmGrpAppReq(mainIdSet, null, null, null, null, null);
final Map<Long, Set<AdmGrpApp>> adminGroupAppSetMap = AdmGrpAppService.getAdmGrpAppSetMap(req);
// Snapshots are JSON-serialized and compressed so they fit in string option variables and can be
// read back in endOperationTransaction after the rows are gone.
this.getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupAppSetMap)));
Map<Long, AdmGroup> preAdmGroupMap = new HashMap<>(0);
Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(0);
Set<Long> adminGroupIdSet = adminGroupAppSetMap.keySet();
// Group info and group users are read only when permission logging is on and some groups were
// found; otherwise empty maps are stored.
if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(adminGroupIdSet)) {
// 原始管理员组信息，供日志比对新旧数据
preAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
// 原始管理员组用户，供日志比对新旧数据
preAdmUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIdSet, true);
}
this.getOption().setVariableValue("preAdmGroupMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmGroupMap)));
this.getOption().setVariableValue("preAdmUserIdSetMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmUserIdSetMap)));
}
} catch (Exception ex) {
// The stack index 1 names the current method in the log; the whole operation is then failed with a
// business exception that carries the cause message.
log.error("{}.{} error."
, this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
throw new KDBizException(String.format(
ResManager.loadKDString("删除失败：%1$s",
"RoleDelOP_0",
"bos-permission-opplugin"),
ex.getMessage()));
}
}
@Override
public void endOperationTransaction(EndOperationTransactionArgs e) {
try {
super.endOperationTransaction(e);
// 获取参数
Map<String, String> variables = this.getOptionVariables();
// 获取提交的单据数据
final DynamicObject[] dataEntities = e.getDataEntities();
if (null == dataEntities || Objects.equals(0, dataEntities.length)) return;
// 收集被删除数据的主键
final Set<String> mainIdSet = new HashSet<>(8);
for (DynamicObject dyn : dataEntities) {
// Null entries are skipped, and ids are collected as strings.
if (null != dyn) mainIdSet.add(dyn.getString("id"));
}
// Defaults ENTSAVE_PERMLOG to "1" when unset, and writes it back into the shared variable map.
variables.put("ENTSAVE_PERMLOG",StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
// Each log field uses the caller's option variable when present and otherwise falls back to this
// delete's defaults, with the form taken from the first entity's type.
String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype")) ? "admingroupperm_save" : variables.get("permlog_busitype");
String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "delete" : variables.get("permlog_op");
String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getDel() : variables.get("permlog_opbtn");
String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod")) ? "kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpAppDelOp.endOperationTransaction" : variables.get("permlog_interfacemethod");
String batchimport = variables.get("batchimport");
// A batch import overrides the operation and button defaults even when the caller set them
// explicitly.
if (Objects.equals("true", batchimport)) {
defaultOp = "importdata";
defaultOpbtn = ConstantsHelper.getImportData();
}
String currbizappNum = variables.get("currbizappid");
if (StringUtils.isEmpty(currbizappNum)) {
currbizappNum = "devportal";
variables.put("currbizappid", currbizappNum);
}
PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables,
defaultFormFlag,
defaultPermlogBusitype,
defaultOp,
defaultOpbtn,
defaultPermlogInterfacemethod);
String preDataMapStr = variables.get("preDataMap");
// Stays null when no snapshot was stored; the keys read back as strings even though they were
// written from Long keys.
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
// The before-delete snapshots are passed to afterDel so the service can compare old and new data
// for logging and cleanup.
IPermExt permService = PermServiceFactory.getService("AdmGrpAppService");
permService.afterDel(afterDelReq);
} catch (Exception ex) {
log.error("{}.{} error."
, this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
throw new KDBizException(String.format(
ResManager.loadKDString("删除失败：%1$s",
"RoleDelOP_0",
"bos-permission-opplugin"),
ex.getMessage()));
}
}
}

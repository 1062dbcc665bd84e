/*
 * Captures the stored state of business roles before a save. Once the save transaction ends, it
 * hands the saved role ids to the business-role service, along with an optional permission-log
 * request. beginOperationTransaction builds a snapshot of the roles through PermBusiRoleLogHelper,
 * serializes it to JSON, compresses it and stores it as the option variable preDataMap, unless
 * that variable is already set. endOperationTransaction reads the same option variables, so a
 * snapshot reaches the service only if the begin step ran on the same option first. wrapPermLogReq
 * decompresses that snapshot again into the log request, and returns null when logging is off, not
 * requested, or fails.
 */
package kd.bos.permission.opplugin.validator.save.busirole;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.aftersave.BusiRoleAfterSaveReq;
import kd.bos.permission.service.BusiRoleService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

public class BusiRoleSaveOP extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(BusiRoleSaveOP.class);

	/**
	 * Resolved by name from PermServiceFactory on every call rather than kept in a field.
	 */
	private static BusiRoleService getBusiRoleService() {
		return PermServiceFactory.getService("BusiRoleService");
	}

	private Map<String, String> getOptionVariables() {
		Map<String, String> variables = getOption().getVariables();
		// Substitutes an empty map when the option has no variables, so callers can read keys
		// without a null check.
		variables = (null == variables ? new HashMap<>(8) : variables);
		return variables;
	}

	/**
	 * 取保存前业务数据
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		try {
			super.beginOperationTransaction(e);
			DynamicObject[] dataEntities = e.getDataEntities();
			// An empty or missing batch leaves the option untouched, so no snapshot is taken.
			if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
				return;
			}
			Map<String, String> variables = getOptionVariables();
			String preDataMapStr = variables.get("preDataMap");
			// An existing preDataMap is kept as it is, so a value already supplied by the caller
			// is not replaced by a new snapshot.
			if (StringUtils.isEmpty(preDataMapStr)) {
				// Primary keys are turned into strings and deduplicated; a null key becomes the
				// text "null" through String.valueOf.
				Set<String> bizRoleIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue()))
						.collect(Collectors.toSet());
				// 取变更前的数据
				Map<String, Object> preDataMap = PermBusiRoleLogHelper.busiRoleEventImage(bizRoleIdSet, false, true);
				// 存入option中,压缩处理
				getOption().setVariableValue("preDataMap",
						StrUtil.compress(new ObjectMapper().writeValueAsString(preDataMap)));
			}
		} catch (Exception ex) {
			// Any failure, including JSON serialization, is logged and rethrown as a
			// KDBizException whose localized save-failed message carries the original message.
			log.error("BusiRoleSaveOP.beginOperationTransaction error.", ex);
			throw new KDBizException(String.format(
					ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
					ex.getMessage()));
		}
	}

	/**
	 * 保存后处理业务角色
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		try {
			super.endOperationTransaction(e);
			DynamicObject[] dataEntities = e.getDataEntities();
			if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
				return;
			}
			// Ids are read from the id field here rather than from getPkValue as in the begin
			// step, and null entries are skipped.
			Set<String> bizRoleIdSet = new HashSet<>(8);
			for (DynamicObject dyn : dataEntities) {
				if (null == dyn) {
					continue;
				}
				bizRoleIdSet.add(dyn.getString("id"));
			}
			// The entity name is taken from the first entry only and serves as the default log
			// form number.
			String entNum = dataEntities[0].getDynamicObjectType().getName();
			// 获取参数
			Map<String, String> variables = getOptionVariables();
			// 封装日志请求参数
			PermLogReq permLogReq = wrapPermLogReq(variables, entNum);
			// 保存前数据影像
			String preDataMapStr = variables.get("preDataMap");
			// 当前业务应用标识
			String appNum = variables.get("currbizappid");
			// 封装操作请求参数
			PermOperationReq afterSaveReq = PermBuilder.of(BusiRoleAfterSaveReq::new)
					.with(PermOperationReq::setMainIdSet, bizRoleIdSet).with(PermOperationReq::setCurAppNum, appNum)
					.with(PermOperationReq::setPermLogReq, permLogReq).with(PermOperationReq::setPreDataMapStr, preDataMapStr)
					.build();
			// The request carries the ids, the current app number, the log request (null when
			// logging is skipped) and the snapshot string, still compressed, for the service to
			// process.
			getBusiRoleService().afterMainEntitySave(afterSaveReq);
		} catch (Exception ex) {
			// Same handling as the begin step: log, then wrap the message in a localized business
			// error.
			log.error("BusiRoleSaveOP.endOperationTransaction error.", ex);
			throw new KDBizException(String.format(
					ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
					ex.getMessage()));
		}
	}

	/**
	 * 封装日志请求参数
	 */
	private PermLogReq wrapPermLogReq(Map<String, String> variables, String entNum) {
		// Returns null when permission logging is disabled globally, when ENTSAVE_PERMLOG is not
		// "1" outside batch import, or when any step throws; a null result means this save is not
		// logged here.
		try {
			// 是否开启日志
			if (!PermCommonUtil.isEnablePermLog()) {
				return null;
			}
			// 日志所属实体
			String entSavePermLog = "";
			// A non-empty permlog_formnum variable wins; otherwise the entity name is used as the
			// form number.
			String formNum = StringUtils.isEmpty(variables.get("permlog_formnum"))
					? entNum : variables.get("permlog_formnum");
			String permlog_busitype = "";
			String op = "";
			String opbtn = "";
			String interfacemethod = "";
			String batchimport = variables.get("batchimport");
			// 是否批量导入操作
			if (Objects.equals("true", batchimport)) {
				entSavePermLog = "1";
				permlog_busitype = "busirole_role_import";
				op = "importdata";
				opbtn = ConstantsHelper.getImportData();
				interfacemethod = "kd.bos.permission.formplugin.plugin.impexp.imp.BusiRoleImportPlugin.save";
			} else {
				// Outside import, every value comes from the option variables and may be null; a
				// null ENTSAVE_PERMLOG fails the check below and disables logging.
				entSavePermLog = variables.get("ENTSAVE_PERMLOG");
				permlog_busitype = variables.get("permlog_busitype");
				op = variables.get("permlog_op");
				opbtn = variables.get("permlog_opbtn");
				interfacemethod = variables.get("permlog_interfacemethod");
			}
			if (!Objects.equals("1", entSavePermLog)) {
				return null;
			}
			// 业务应用编号
			String appNum = variables.get("currbizappid");
			// 应用id，取不到时按表单取
			String appId = AppHelper.getMetaAppInfo(appNum).getId();
			// The form number is used only when the app lookup gives no id.
			String appIdByFormNum = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;
			// 根据应用标识获取云id
			String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();
			// 封装请求参数
			PermLogReq permLogReq = new PermLogReq();
			// When no busi type is found for the key, source and type are set to empty strings
			// instead of failing.
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(permlog_busitype);
			permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			permLogReq.setFormIdentity(formNum);
			permLogReq.setAppId(appIdByFormNum);
			permLogReq.setCloudId(cloudId);
			permLogReq.setOp(op);
			permLogReq.setOpbtn(opbtn);
			permLogReq.setInterfaceMethod(interfacemethod);
			permLogReq.setQueryFL(true);
			// 保存前数据影像
			Map<String, Object> preDataMap = new HashMap<>(8);
			String preDataMapStr = variables.get("preDataMap");
			// Without a snapshot the log gets an empty map; otherwise the compressed JSON from the
			// begin step is decompressed and read back as an untyped Map.
			if (StringUtils.isNotEmpty(preDataMapStr)) {
				String uncompress = StrUtil.uncompress(preDataMapStr);
				preDataMap = new ObjectMapper().readValue(uncompress, Map.class);
			}
			permLogReq.setPreDataMap(preDataMap);
			// Time and client details come from the server clock and the current request context
			// at the moment the log request is built.
			permLogReq.setOperTime(TimeServiceHelper.now());
			permLogReq.setClientType(RequestContext.get().getClient());
			permLogReq.setClientIp(RequestContext.get().getLoginIP());
			return permLogReq;
		} catch (Exception e) {
			// Errors are logged and swallowed, so a logging problem yields a null log request
			// while the caller still goes on with the save handling.
			log.error("BusiRoleSaveOP.wrapPermLogReq error.", e);
			return null;
		}
	}
}

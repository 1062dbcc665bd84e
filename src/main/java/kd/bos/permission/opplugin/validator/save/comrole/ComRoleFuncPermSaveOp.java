/*
 * Adds a save validator to the operation and snapshots the function permissions and base data of
 * common roles before the save transaction. After the transaction, it hands the saved ids, that
 * snapshot and a log request to the ComRoleFuncPermService extension. The begin step stores two
 * compressed JSON strings, preDataMap and preComRoleBaseMap, in the option variables, and does so
 * only when preDataMap is not already present. The end step fills defaults for missing log
 * variables and writes some of them back into the same variables map. It then decodes
 * preComRoleBaseMap into typed ComRole objects and passes preDataMap on still compressed. Both
 * steps turn any exception into a localized save-failed business error.
 */
package kd.bos.permission.opplugin.validator.save.comrole;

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

public class ComRoleFuncPermSaveOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(ComRoleFuncPermSaveOp.class);

	/**
	 * Falls back to a new empty map when the option holds no variables; entries later put into
	 * that fallback map are not visible through the option.
	 */
	private Map<String, String> getOptionVariables() {
		Map<String, String> variables = getOption().getVariables();
		variables = (null == variables ? (new HashMap<>(8)) : variables);
		return variables;
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Registers ComRoleFuncPermSaveValidator among the validators run for this operation.
		e.getValidators().add(new ComRoleFuncPermSaveValidator());
	}

	/**
	 * 记录原始数据
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		try {
			super.beginOperationTransaction(e);
			Map<String, String> variables = getOptionVariables();
			DynamicObject[] dataEntities = e.getDataEntities();
			// An empty or missing batch leaves both snapshots unset.
			if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
				return;
			}
			String preDataMapStr = variables.get("preDataMap");
			// Both snapshots are taken only when preDataMap is absent, so a caller-supplied
			// preDataMap also suppresses preComRoleBaseMap.
			if (StringUtils.isEmpty(preDataMapStr)) {
				// 主键id集合
				Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue()))
						.collect(Collectors.toSet());
				// 获取功能角色功能权限信息
				GetComRoleFuncPermReq req = new GetComRoleFuncPermReq(mainIdSet, null, null, null, null, null, null, null, null);
				// The result, keyed by string and holding sets of ComRoleFuncPerm, is written as
				// JSON, compressed and stored as preDataMap.
				Map<String, Set<ComRoleFuncPerm>> comRoleFuncPermSetMap = ComRoleFuncPermService.getComRoleFuncPermSetMap(req);
				getOption().setVariableValue("preDataMap",
						StrUtil.compress(new ObjectMapper().writeValueAsString(comRoleFuncPermSetMap)));
				// 功能角色基本信息
				Map<String, ComRole> preComRoleBaseMap = new HashMap<>(0);
				Set<String> comRoleIdSet = Arrays.stream(dataEntities).map(x -> x.getString("role_id"))
						.collect(Collectors.toSet());
				// Base data is loaded only when permission logging is enabled and at least one
				// role id exists.
				if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(comRoleIdSet)) {
					preComRoleBaseMap = PermRoleHelper.getComRoleBaseMap(comRoleIdSet, null);
				}
				// The key is written even when the map is empty; for example, with logging
				// disabled it holds the compressed form of {}.
				getOption().setVariableValue("preComRoleBaseMap",
						StrUtil.compress(new ObjectMapper().writeValueAsString(preComRoleBaseMap)));
			}
		} catch (Exception ex) {
			// Index 1 of the stack trace is normally the method calling getStackTrace, so the log
			// names the class and beginOperationTransaction.
			log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
			throw new KDBizException(String.format(
					ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
					ex.getMessage()));
		}
	}

	/**
	 * 保存后交由功能角色功能权限服务处理
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		try {
			super.endOperationTransaction(e);
			Map<String, String> variables = getOptionVariables();
			DynamicObject[] dataEntities = e.getDataEntities();
			if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
				return;
			}
			// Ids come from the id field; null entries are skipped.
			Set<String> mainIdSet = new HashSet<>(8);
			for (DynamicObject dyn : dataEntities) {
				if (null == dyn) {
					continue;
				}
				mainIdSet.add(dyn.getString("id"));
			}
			// 未指定时默认记录日志
			variables.put("ENTSAVE_PERMLOG",
					StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
			// The form number defaults to the first entry's entity name, and each permlog value
			// below falls back to a fixed save value only when its variable is empty.
			String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum"))
					? dataEntities[0].getDynamicObjectType().getName()
					: variables.get("permlog_formnum");
			String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype"))
					? "common_role_modify_save"
					: variables.get("permlog_busitype");
			String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "save" : variables.get("permlog_op");
			String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getSave()
					: variables.get("permlog_opbtn");
			String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod"))
					? "ComRoleFuncPermSaveOp.endOperationTransaction"
					: variables.get("permlog_interfacemethod");
			String batchimport = variables.get("batchimport");
			// Batch import overrides only op and op button with import values; the form, busi type
			// and interface method keep their defaults or supplied values.
			if (Objects.equals("true", batchimport)) {
				defaultOp = "importdata";
				defaultOpbtn = ConstantsHelper.getImportData();
			}
			// 当前业务应用标识
			String currbizappNum = variables.get("currbizappid");
			// An empty app number becomes "devportal" and is written back into the variables map
			// that the log builder below receives.
			if (StringUtils.isEmpty(currbizappNum)) {
				currbizappNum = "devportal";
				variables.put("currbizappid", currbizappNum);
			}
			// 日志请求参数
			PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag,
					defaultPermlogBusitype, defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);
			// 变更前数据
			String preDataMapStr = variables.get("preDataMap");
			// Stays null when no base snapshot was recorded, for example when the caller supplied
			// preDataMap and the begin step skipped both snapshots.
			Map<String, ComRole> preComRoleBaseMap = null;
			String preComRoleBaseMapStr = variables.get("preComRoleBaseMap");
			if (StringUtils.isNotEmpty(preComRoleBaseMapStr)) {
				String uncompress = StrUtil.uncompress(preComRoleBaseMapStr);
				// The TypeReference makes Jackson build ComRole objects for the values instead of
				// generic maps.
				preComRoleBaseMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<String, ComRole>>() { });
			}
			// 封装业务服务请求对象
			ComRoleOperationReq afterSaveReq = PermBuilder.of(ComRoleOperationReq::new).with(PermOperationReq::setCurAppNum, currbizappNum)
					.with(PermOperationReq::setCurFormNum, defaultFormFlag).with(PermOperationReq::setMainIdSet, mainIdSet)
					.with(PermOperationReq::setPermLogReq, permLogReq).with(PermOperationReq::setPreDataMapStr, preDataMapStr)
					.with(ComRoleOperationReq::setPreComRoleBaseMap, preComRoleBaseMap)
					.with(PermOperationReq::setNeedClearAllCache, variables.get("NEED_CLEARALLCACHE"))
					.with(PermOperationReq::setDoDelExcessData, variables.get("DO_DELEXCESSDATA"))
					.build();
			// NEED_CLEARALLCACHE and DO_DELEXCESSDATA go into the request as raw strings, null
			// when absent; the service is used only through the IPermExt interface.
			IPermExt permission = PermServiceFactory.getService("ComRoleFuncPermService");
			permission.afterMainEntitySave(afterSaveReq);
		} catch (Exception ex) {
			// Same logging and conversion as the begin step, with endOperationTransaction as the
			// logged method name.
			log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
			throw new KDBizException(String.format(
					ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
					ex.getMessage()));
		}
	}
}

/*
 * Handles saving admin-group organisation/user records: it registers a save validator, snapshots
 * the pre-save state before the transaction, and after the transaction passes the saved ids and
 * that snapshot to a permission service. The begin and end transaction hooks share state only
 * through the operation option's string variables. "preDataMap", "preAdmGroupMap" and
 * "preAdmUserIdSetMap" are written as compressed JSON in begin and read back in end, so the
 * snapshot reaches the service only if begin ran first. Failures in either hook are logged and
 * rethrown as a KDBizException carrying a localized save-failure message.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/***
 * 保存操作插件处理器.
 */
public class AdmGrpOrgAddUserSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Shared by both transaction hooks to record the failing class and method together with the
	 * cause.
	 */
	private static final Log log = LogFactory.getLog(AdmGrpOrgAddUserSaveOp.class);

	/**
	 * When the option has no variable map, a fresh empty map is returned, so any puts into it stay
	 * local to that call.
	 */
	private Map<String, String> getOptionVariables() {
		Map<String, String> variables = getOption().getVariables();
		variables = null == variables ? new HashMap<>(8) : variables;
		return variables;
	}
	/***
	 * this event occurs as operation validators are added. 
	 * @param e the args for the OnAddValidators event
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Keeps validators added by the base class and appends the admin-group save validator.
		e.getValidators().add(new AdmGrpOrgAddUserSaveValidator());
	}
	
	/***
	 * this event occurs before the transaction begins
	 * @param e Standard event arguments
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		try {
			super.beginOperationTransaction(e);
			Map<String, String> variables = getOptionVariables();
			DynamicObject[] dataEntities = e.getDataEntities();
			// With no entities nothing is snapshotted; endOperationTransaction returns early on
			// the same condition.
			if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
				return;
			}
						
			String preDataMapStr = variables.get("preDataMap");
			// The snapshot is taken only when no "preDataMap" exists yet. A caller that already
			// set it therefore also suppresses the group and member snapshots below.
			if (StringUtils.isEmpty(preDataMapStr)) {
				// Primary keys are turned into strings, so repeated keys collapse into one lookup.
				Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
				GetAdmGrpOrgAddUserReq req = new GetAdmGrpOrgAddUserReq(mainIdSet, null, null, null, null, null);
				Map<Long, Set<AdmGrpOrgAddUser>> adminGroupOrgAddUserSetMap = AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap(req);
				// Stored compressed. endOperationTransaction forwards this value to the service
				// still compressed.
				getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupOrgAddUserSetMap))); 
				
				Map<Long, AdmGroup> preAdmGroupMap = new HashMap<>(0);
				Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(0);
				// Collects the distinct admin group ids that the saved rows reference.
				Set<Long> adminGroupIdSet = Arrays.stream(dataEntities).map(x -> x.getLong("usergroup_id")).collect(Collectors.toSet());
				// Group info and member ids are fetched only when permission logging is enabled.
				// Otherwise the empty maps serialize to "{}", which end reads back as empty maps
				// rather than null.
				if (PermCommonUtil.isEnablePermLog() && CollectionUtils.isNotEmpty(adminGroupIdSet)) {
					preAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
					preAdmUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIdSet, true);
				}
				
				getOption().setVariableValue("preAdmGroupMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmGroupMap))); 
				getOption().setVariableValue("preAdmUserIdSetMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preAdmUserIdSetMap)));
			}
		} catch (Exception ex) {
			// Element 1 of the current thread's stack trace is this method, so the log names
			// beginOperationTransaction.
			log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
			// The cause's message fills the %1$s placeholder of the localized "save failed" text.
			throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), ex.getMessage()));
		}
	}
	
	/***
	 * this event occurs at the end of the operation transaction; passes the saved data to the service.
	 * @param e Standard event arguments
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
			
			// Collects ids from the "id" field, skipping null entities.
			Set<String> mainIdSet = new HashSet<>(8);
			for (DynamicObject dyn : dataEntities) {
				if (null == dyn) {
					continue;
				}
				
				mainIdSet.add(dyn.getString("id"));
			}
			
			// Defaults ENTSAVE_PERMLOG to "1" but keeps any value the caller supplied.
			variables.put("ENTSAVE_PERMLOG", StringUtils.isEmpty(variables.get("ENTSAVE_PERMLOG")) ? "1" : variables.get("ENTSAVE_PERMLOG"));
			// Each permlog_* variable overrides its default. The form number falls back to the
			// first entity's type name.
			String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum")) ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
			String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype")) ? "admingroupperm_save" : variables.get("permlog_busitype");
			String defaultOp = StringUtils.isEmpty(variables.get("permlog_op")) ? "save" : variables.get("permlog_op");
			String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn")) ? ConstantsHelper.getSave() : variables.get("permlog_opbtn");
			String defaultPermlogInterfacemethod = StringUtils.isEmpty(variables.get("permlog_interfacemethod")) ? "AdmGrpOrgAddUserAddUserSaveOp.endOperationTransaction" : variables.get("permlog_interfacemethod");
			
			// 批量导入下情况下的写死
			String batchimport = variables.get("batchimport"); 
			// A batch import forces the operation and button to the import values, even over
			// explicitly supplied permlog_op or permlog_opbtn.
			if (Objects.equals("true", batchimport)) {
				defaultOp = "importdata";
				defaultOpbtn = ConstantsHelper.getImportData();
			}
			
			String currbizappNum = variables.get("currbizappid");
			if (StringUtils.isEmpty(currbizappNum)) {
				// Written back so the variables passed to wrapOperPermLogReq also carry the
				// fallback app.
				currbizappNum = "devportal";
				variables.put("currbizappid", currbizappNum);
			}
			
			PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormFlag, defaultPermlogBusitype, defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);
			// Passed to the service without decompressing, unlike the two snapshots below.
			String preDataMapStr = variables.get("preDataMap");
			// 前置用户组
			Map<String, AdmGroup> preAdmGroupMap = null;
			String preAdmGroupMapStr = variables.get("preAdmGroupMap");
			// Stays null when begin took no snapshot, for example when preDataMap was supplied by
			// the caller.
			if (StringUtils.isNotEmpty(preAdmGroupMapStr)) {
				String uncompress = StrUtil.uncompress(preAdmGroupMapStr);
				// Read with String keys, whereas the member map below is read with Long keys.
				// Jackson converts the JSON object key strings either way.
				preAdmGroupMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<String, AdmGroup>>() {});
			}
			
			// 前置用户组成员
			Map<Long, Set<Long>> preAdmUserIdSetMap = null;
			String preAdmUserIdSetMapStr = variables.get("preAdmUserIdSetMap");
			if (StringUtils.isNotEmpty(preAdmUserIdSetMapStr)) {
				String uncompress = StrUtil.uncompress(preAdmUserIdSetMapStr);
				preAdmUserIdSetMap = new ObjectMapper().readValue(uncompress, new TypeReference<Map<Long, Set<Long>>>() {});
			}
			
			// Assembles the post-save request from the resolved app, form, ids, log request and
			// pre-save snapshots.
			AdmGrpOperationReq afterSaveReq = PermBuilder.of(AdmGrpOperationReq::new)
					.with(PermOperationReq::setCurAppNum, currbizappNum)
					.with(PermOperationReq::setCurFormNum, defaultFormFlag)
					.with(PermOperationReq::setMainIdSet, mainIdSet)
					.with(PermOperationReq::setPermLogReq, permLogReq)
					.with(PermOperationReq::setPreDataMapStr, preDataMapStr)
					.with(AdmGrpOperationReq::setPreAdmGroupMap, preAdmGroupMap)
					.with(AdmGrpOperationReq::setPreAdmUserIdSetMap, preAdmUserIdSetMap)
					.with(PermOperationReq::setNeedClearAllCache, variables.get("NEED_CLEARALLCACHE"))
					.with(PermOperationReq::setDoDelExcessData,variables.get("DO_DELEXCESSDATA"))
					.build();
			// The service is resolved by name from the factory.
			IPermExt service = PermServiceFactory.getService("AdmGrpOrgAddUserService");
			service.afterMainEntitySave(afterSaveReq);
			
		} catch (Exception ex) {
			log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), ex);
			throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), ex.getMessage()));
		}
	}
}

/*
 * Validates a delete of common-role function permissions by checking the current user's right to
 * modify each row's role. It skips all checks when the option variable ALREADY_CHECKBUSIPARAM is
 * "1". Otherwise it loads the rows by the bills' primary keys, gathers their role ids, and asks
 * AdminGroupService once for the whole batch which roles the user may modify. Each entity is then
 * passed through the static check, and every failure is added as an error message on that entity.
 */
package kd.bos.permission.opplugin.validator.del.comrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.comrole.delcheck.DelCheckComRoleReq;
import kd.bos.permission.model.perm.req.comrole.get.GetComRoleFuncPermReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.comrole.ComRoleFuncPermService;

public class ComRoleFuncPermDelValidator extends AbstractValidator {

	private Map<String,String> getOptionVariables(){
		Map<String,String> variables = getOption().getVariables();
		variables = null == variables ? new HashMap<>(8) : variables;
		return variables;
	}

	@Override
	public void validate(){
		Map<String,String> optionVariables = getOptionVariables();
		String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
		// Only the exact value "1" counts as already checked; any other value runs the checks.
		boolean alreadyChecked = !StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam);
		if (!alreadyChecked) {
			// 获取本次传入单据的主键ids
			Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getBillPkId())).collect(Collectors.toSet());
			// Rows are keyed by id, so each entity's bill key is used to find its row below.
			Map<String, ComRoleFuncPerm> dataMap = ComRoleFuncPermService.getComRoleFuncPermMap(new GetComRoleFuncPermReq(mainIdSet, null, null, null, null, null, null, null, null));
			Set<String> roleIdSet = new HashSet<>(8);
			for(Map.Entry<String,ComRoleFuncPerm> data:dataMap.entrySet()){
				ComRoleFuncPerm value = data.getValue();
				// Null rows add no role id.
				if(null == value){
					continue;
				}
				roleIdSet.add(value.getRoleId());
			}
			long currUserId = RequestContext.get().getCurrUserId();
			// One lookup for all roles in the batch, keyed by role id.
			Map<String,Boolean> canModifyRoleIdMap = AdminGroupService.canModifyRole(currUserId, new ArrayList<>(roleIdSet));
			//errorInfo需复用，避免每次循环都new StringBuilder
			StringBuilder errorInfo = new StringBuilder();
			for (ExtendedDataEntity dyn : dataEntities) {
				Object billPkIdObj = dyn.getBillPkId();
				if (null == billPkIdObj) {
					continue;
				}
				// The bill key is cast to String; null or empty keys are skipped without an error.
				String billPkId = (String)billPkIdObj;
				if(StringUtils.isEmpty(billPkId)){
					continue;
				}
				// An id with no stored row gives null, which check lets through.
				ComRoleFuncPerm one = dataMap.get(billPkId);
				PermResult checkRes = check(PermBuilder.of(DelCheckComRoleReq::new)
						.with(DelCheckComRoleReq::setCurComRoleFuncPerm, one)
						.with(DelCheckComRoleReq::setCanModifyRoleIdMap, canModifyRoleIdMap)
						.build());
				if (!checkRes.isOk()) {
					appendErrorInfo(errorInfo, dyn, checkRes.getMsg());
				}
			}
		}
	}

	/**
	 * Fails only when the map holds an explicit false for the row's role; a null row, an empty
	 * role id or a role missing from the map all pass. For example, {"r1": false} rejects a row of
	 * role r1 and accepts a row of role r2.
	 */
	public static PermResult check(DelCheckComRoleReq delCheckParam){
		ComRoleFuncPerm curObj = delCheckParam.getCurComRoleFuncPerm();
	    if(null == curObj){
			return PermResult.ok();
		}
		String curComRoleId = curObj.getRoleId();
		if(StringUtils.isEmpty(curComRoleId)){
			return PermResult.ok();
		}
		// 权限管理员是否具有当前修改的通用角色的维护权限
		Map<String, Boolean> canModifyRoleIdMap = delCheckParam.getCanModifyRoleIdMap();
		if(null != canModifyRoleIdMap.get(curComRoleId) && !canModifyRoleIdMap.get(curComRoleId)){
			String curComRoleNumber = curObj.getRoleNumber();
			// Message from resource key ComRoleFuncPermSaveValidator_7 with the role's number in
			// place of %1$s.
			String info = String.format(ResManager.loadKDString("通用角色编码“%1$s”不在当前管理员管辖范围内。", "ComRoleFuncPermSaveValidator_7", "bos-permission-opplugin", new Object[0]), curComRoleNumber);
			return PermResult.fail(info);
		}
		return PermResult.ok();
	}

	private void appendErrorInfo(StringBuilder errorInfo,ExtendedDataEntity dyn,String info){
		// The buffer is cleared first, so each message holds only this entity's text.
		errorInfo.setLength(0);
		errorInfo.append(info);
		this.addErrorMessage(dyn, errorInfo.toString());
	}
}

/*
 * Handles deletion of user-group role assignments: it registers the delete validator, records what
 * each row being deleted refers to before the transaction, and passes the rows that were actually
 * deleted to the user group role service afterwards. The two transaction hooks share state only
 * through the option variable "delUsrGrpRoleDimMap", which holds a compressed JSON map keyed by
 * primary-key string. beginOperationTransaction has to run before endOperationTransaction, or the
 * map will be empty. A failure in either hook is logged and rethrown as a KDBizException, so the
 * delete fails.
 */
package kd.bos.permission.opplugin.validator.del.usrgrprole;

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
import kd.bos.permission.model.perm.req.bat.afterdel.UsrGrpComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;
import kd.bos.permission.service.UsrGrpRoleService;
import kd.bos.util.StringUtils;

public class UsrGrpRoleDelOP extends AbstractOperationServicePlugIn {
	private final static Log log = LogFactory.getLog(UsrGrpRoleDelOP.class);

	/**
	 * Entity numbers given to FormHelper.getIgnoreRefEntNumSet; the resulting set is published in
	 * the operation options.
	 */
	private final static String[] PERM_IGNOREREFENTITYIDS =
			new String[]{"perm_usrgrprole" /*用户组角色分配*/};

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
		// Stored as one comma-joined string in the "ignorerefentityids" option variable, so later
		// steps of the operation can read it.
		getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
		e.getValidators().add(new UsrGrpRoleDelValidator());
	}

	private Map<String, String> getOptionVariables(){
		Map<String, String> variables = getOption().getVariables();
		// When the option has no variables, a new empty map is returned. Writes to that map would
		// not reach the option, so callers only read from it and write through setVariableValue.
		variables = null == variables ? new HashMap<>(8) : variables;
		return variables;
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e){
		try {
			super.beginOperationTransaction(e);

			DynamicObject[] dataEntities = e.getDataEntities();
			if(null == dataEntities || Objects.equals(0, dataEntities.length)){
				return;
			}

			Map<String, String> variables = getOptionVariables();
			String delUsrGrpRoleDimMapStr = variables.get("delUsrGrpRoleDimMap");
			// The map is built only when the variable is absent, so a value already placed in the
			// options is used as it is.
			if(StringUtils.isEmpty(delUsrGrpRoleDimMapStr)){
				//获取用户组角色维度值集合
				Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue()))
						.collect(Collectors.toSet());
				Map<String, UsrGrpRoleDim> usrGrpRoleDimMap = UsrGrpRoleService.getUsrGrpRoleDimMap(
						new GetUsrGrpRoleDimReq(2, mainIdSet, null, null, null, null,
								null, null, null));
				// Serialized with Jackson and then compressed; endOperationTransaction reverses
				// this with uncompress followed by readValue.
				getOption().setVariableValue("delUsrGrpRoleDimMap",
						StrUtil.compress(new ObjectMapper().writeValueAsString(usrGrpRoleDimMap)));
			}
		}catch (Exception ex){
			log.error("UsrGrpRoleDelOP.beginOperationTransaction error.", ex);
			// Any failure, JSON errors included, turns into a business exception that carries the
			// original message and aborts the delete.
			throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin" ), ex.getMessage()));
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e){
		try {
			super.endOperationTransaction(e);
			DynamicObject[] dataEntities = e.getDataEntities();
			if(null == dataEntities || Objects.equals(0, dataEntities.length)){
				return;
			}

			Map<String, String> variables = getOptionVariables();

			//要删除的用户组-角色组合，用于构建日志信息
			String delUsrGrpRoleDimMapStr = variables.get("delUsrGrpRoleDimMap");
			// If the variable is missing, the map starts empty and afterDel still runs with no
			// entries.
			Map<String, UsrGrpRoleDim> delUsrGrpRoleDimMap = StringUtils.isEmpty(delUsrGrpRoleDimMapStr) ? new HashMap<>(1) :
					new ObjectMapper().readValue(StrUtil.uncompress(delUsrGrpRoleDimMapStr),
							new TypeReference<Map<String, UsrGrpRoleDim>>(){});

			Set<String> mainFidSet =  Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue()))
					.collect(Collectors.toSet());

			//将用户组-角色删除成功的数据求交集
			Iterator<Map.Entry<String, UsrGrpRoleDim>> it = delUsrGrpRoleDimMap.entrySet().iterator();
			while (it.hasNext()){
				Map.Entry<String, UsrGrpRoleDim> entry = it.next();
				if(! mainFidSet.contains(entry.getKey())){
					it.remove();
				}
			}

			// The form number for the log comes from the type of the first entity only.
			String defaultFormNum = dataEntities[0].getDynamicObjectType().getName();

			//用户组角色删除日志
			PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormNum, "common_role_assignusrgrplist_del",
					"delete", ConstantsHelper.getDel(), "kd.bos.permission.opplugin.validator.del.usrgrprole.UsrGrpRoleDelOP.endOperationTransaction");

			// 角色分配用户组，后续事件处理
			UsrGrpComRoleAfterDelReq afterDelReq = PermBuilder.of(UsrGrpComRoleAfterDelReq::new)
					.with(PermOperationReq::setPermLogReq, permLogReq)
					.with(UsrGrpComRoleAfterDelReq::setDelUsrGrpRoleDimMap, delUsrGrpRoleDimMap)
					.build();
			// Runs inside endOperationTransaction, so a failure here also goes through the catch
			// below and fails the delete.
			getUsrGrpRoleService().afterDel(afterDelReq);
		}catch (Exception ex){
			log.error("UsrGrpRoleDelOP.endOperationTransaction error.", ex);
			throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin" ), ex.getMessage()));
		}
	}

	// 用户组角色服务
	private static UsrGrpRoleService getUsrGrpRoleService() {
		return PermServiceFactory.getService("UsrGrpRoleService");
	}
}

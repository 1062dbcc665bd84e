// Stand-in for the host platform's PermLogHelper: builds the permission-log request of an operation.
package kd.bos.permission.log.helper;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.AppInfo;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.PermLogReq;

public class PermLogHelper {

	private PermLogHelper() {
	}

	/**
	 * Null when the log is off or {@code ENTSAVE_PERMLOG} is not "1". Otherwise the entry takes the
	 * arguments as the operation passes them, and the compressed {@code preDataMap} variable is the
	 * entry's snapshot; the app is the {@code currbizappid} variable's.
	 */
	public static PermLogReq wrapOperPermLogReq(Map<String, String> variables, String formNum, String busiType,
			String op, String opBtn, String interfaceMethod) {
		if (!PermCommonUtil.isEnablePermLog() || !Objects.equals("1", variables.get("ENTSAVE_PERMLOG"))) {
			return null;
		}
		PermLogReq req = new PermLogReq();
		req.setFormIdentity(formNum);
		req.setBusiType(busiType);
		req.setOp(op);
		req.setOpbtn(opBtn);
		req.setInterfaceMethod(interfaceMethod);
		PermLogBusiType type = PermLogService.getPermLogBusiType(req.getBusiType());
		req.setBusiFrom(type == null ? "" : type.getBusiTypeDesc());
		AppInfo app = AppHelper.getMetaAppInfo(variables.get("currbizappid"));
		if (app != null) {
			req.setAppId(app.getId());
			req.setCloudId(app.getCloudId());
		}
		req.setOperTime(new Date());
		String preDataMap = variables.get("preDataMap");
		if (preDataMap != null && !preDataMap.isEmpty()) {
			try {
				req.setPreDataMap(new ObjectMapper().readValue(StrUtil.uncompress(preDataMap),
						new TypeReference<Map<String, Object>>() {
						}));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return req;
	}
}

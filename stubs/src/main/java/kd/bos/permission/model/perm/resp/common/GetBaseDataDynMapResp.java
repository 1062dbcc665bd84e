// Stand-in for the host platform's GetBaseDataDynMapResp: the loaded base data rows, keyed by id or number.
package kd.bos.permission.model.perm.resp.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class GetBaseDataDynMapResp {

	private Map<Object, DynamicObject> admGrpDynMap;

	private Map<Object, DynamicObject> orgDynMap;

	private Map<Object, DynamicObject> userDynMap;

	private Map<Object, DynamicObject> comRoleDynMap;

	private Map<Object, DynamicObject> entDynMap;

	private Map<Object, DynamicObject> permItemDynMap;

	public Map<Object, DynamicObject> getComRoleDynMap() {
		return comRoleDynMap;
	}

	public void setComRoleDynMap(Map<Object, DynamicObject> comRoleDynMap) {
		this.comRoleDynMap = comRoleDynMap;
	}

	public Map<Object, DynamicObject> getEntDynMap() {
		return entDynMap;
	}

	public void setEntDynMap(Map<Object, DynamicObject> entDynMap) {
		this.entDynMap = entDynMap;
	}

	public Map<Object, DynamicObject> getPermItemDynMap() {
		return permItemDynMap;
	}

	public void setPermItemDynMap(Map<Object, DynamicObject> permItemDynMap) {
		this.permItemDynMap = permItemDynMap;
	}

	public Map<Object, DynamicObject> getAdmGrpDynMap() {
		return admGrpDynMap;
	}

	public void setAdmGrpDynMap(Map<Object, DynamicObject> admGrpDynMap) {
		this.admGrpDynMap = admGrpDynMap;
	}

	public Map<Object, DynamicObject> getOrgDynMap() {
		return orgDynMap;
	}

	public void setOrgDynMap(Map<Object, DynamicObject> orgDynMap) {
		this.orgDynMap = orgDynMap;
	}

	public Map<Object, DynamicObject> getUserDynMap() {
		return userDynMap;
	}

	public void setUserDynMap(Map<Object, DynamicObject> userDynMap) {
		this.userDynMap = userDynMap;
	}
}

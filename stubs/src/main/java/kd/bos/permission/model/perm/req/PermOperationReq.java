// Stand-in for the host platform's PermOperationReq: what an after-operation service receives.
package kd.bos.permission.model.perm.req;

import java.util.Set;

public class PermOperationReq {

	private String curAppNum;

	private String curFormNum;

	private Set<String> mainIdSet;

	private PermLogReq permLogReq;

	private String preDataMapStr;

	private String needClearAllCache;

	private String doDelExcessData;

	private String alreadyCheckBusiParam;

	public String getCurAppNum() {
		return curAppNum;
	}

	public void setCurAppNum(String curAppNum) {
		this.curAppNum = curAppNum;
	}

	public String getCurFormNum() {
		return curFormNum;
	}

	public void setCurFormNum(String curFormNum) {
		this.curFormNum = curFormNum;
	}

	public Set<String> getMainIdSet() {
		return mainIdSet;
	}

	public void setMainIdSet(Set<String> mainIdSet) {
		this.mainIdSet = mainIdSet;
	}

	public PermLogReq getPermLogReq() {
		return permLogReq;
	}

	public void setPermLogReq(PermLogReq permLogReq) {
		this.permLogReq = permLogReq;
	}

	public String getPreDataMapStr() {
		return preDataMapStr;
	}

	public void setPreDataMapStr(String preDataMapStr) {
		this.preDataMapStr = preDataMapStr;
	}

	public String getNeedClearAllCache() {
		return needClearAllCache;
	}

	public void setNeedClearAllCache(String needClearAllCache) {
		this.needClearAllCache = needClearAllCache;
	}

	public String getDoDelExcessData() {
		return doDelExcessData;
	}

	public void setDoDelExcessData(String doDelExcessData) {
		this.doDelExcessData = doDelExcessData;
	}

	public String getAlreadyCheckBusiParam() {
		return alreadyCheckBusiParam;
	}

	public void setAlreadyCheckBusiParam(String alreadyCheckBusiParam) {
		this.alreadyCheckBusiParam = alreadyCheckBusiParam;
	}
}

// Stand-in for the host platform's GetPlainPermItemListReq: how to list the current user's permission items.
package kd.bos.permission.model.perm.req.permitem;

import java.util.Set;

/**
 * The stand-in's list always gives the five fields the project asks for, so these are only kept.
 */
public class GetPlainPermItemListReq {

	private String dimType;

	private String dimDiffHide;

	private boolean returnByField;

	private Set<String> returnFieldSet;

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public void setDimDiffHide(String dimDiffHide) {
		this.dimDiffHide = dimDiffHide;
	}

	public void setReturnByField(boolean returnByField) {
		this.returnByField = returnByField;
	}

	public void setReturnFieldSet(Set<String> returnFieldSet) {
		this.returnFieldSet = returnFieldSet;
	}
}

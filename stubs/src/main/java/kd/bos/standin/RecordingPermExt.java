// Stand-in for the host platform's after-operation services: each records the request it receives and does not apply it.
package kd.bos.standin;

import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.perm.req.PermOperationReq;

public abstract class RecordingPermExt implements IPermExt {

	@Override
	public void afterDel(PermOperationReq req) {
		Host.record(getClass().getSimpleName(), "afterDel", req);
	}

	@Override
	public void afterMainEntitySave(PermOperationReq req) {
		Host.record(getClass().getSimpleName(), "afterMainEntitySave", req);
	}
}

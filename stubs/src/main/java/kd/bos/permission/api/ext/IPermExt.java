// Stand-in for the host platform's IPermExt: a permission service that applies a change after the operation.
package kd.bos.permission.api.ext;

import kd.bos.permission.model.perm.req.PermOperationReq;

public interface IPermExt {

	void afterDel(PermOperationReq req);

	void afterMainEntitySave(PermOperationReq req);
}

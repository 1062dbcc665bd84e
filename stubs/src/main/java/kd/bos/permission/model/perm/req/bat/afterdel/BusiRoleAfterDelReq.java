// Stand-in for the host platform's BusiRoleAfterDelReq: what the business-role service receives after a delete.
package kd.bos.permission.model.perm.req.bat.afterdel;

import kd.bos.permission.model.perm.req.PermOperationReq;

public class BusiRoleAfterDelReq extends PermOperationReq {
}

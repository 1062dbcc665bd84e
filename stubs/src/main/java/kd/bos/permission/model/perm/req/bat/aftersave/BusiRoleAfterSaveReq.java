// Stand-in for the host platform's BusiRoleAfterSaveReq: what the business-role service receives after a save.
package kd.bos.permission.model.perm.req.bat.aftersave;

import kd.bos.permission.model.perm.req.PermOperationReq;

public class BusiRoleAfterSaveReq extends PermOperationReq {
}

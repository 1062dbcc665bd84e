// Stand-in for the host platform's ComRoleFieldPerm: one field permission of a common role (only passed through by the project).
package kd.bos.permission.model.perm.comrole;

import kd.bos.standin.PassThroughBean;

public class ComRoleFieldPerm extends PassThroughBean {
}

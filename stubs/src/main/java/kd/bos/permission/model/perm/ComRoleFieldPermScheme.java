// Stand-in for the host platform's ComRoleFieldPermScheme: a field-permission scheme of a common role (only passed through by the project).
package kd.bos.permission.model.perm;

import kd.bos.standin.PassThroughBean;

public class ComRoleFieldPermScheme extends PassThroughBean {
}

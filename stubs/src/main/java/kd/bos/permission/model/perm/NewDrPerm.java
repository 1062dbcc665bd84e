// Stand-in for the host platform's NewDrPerm: a data-rule permission of a role in the new data-rule model (only passed through by the project).
package kd.bos.permission.model.perm;

import kd.bos.standin.PassThroughBean;

public class NewDrPerm extends PassThroughBean {
}

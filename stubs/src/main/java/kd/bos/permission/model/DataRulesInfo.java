// Stand-in for the host platform's DataRulesInfo: a role's data rules in the old data-rule model (only passed through by the project).
package kd.bos.permission.model;

import kd.bos.standin.PassThroughBean;

public class DataRulesInfo extends PassThroughBean {
}

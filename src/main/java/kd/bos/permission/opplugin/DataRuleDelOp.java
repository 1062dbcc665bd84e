/*
 * Before adding DataRuleDelValidator, sets the ignorerefentityids option so the delete reference
 * check skips the listed permission data-rule entities, which may still point at the rule being
 * deleted.
 */
package kd.bos.permission.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class DataRuleDelOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //删除时忽略这些实体的引用校验
        OperateOption operateOption = this.getOption();
        operateOption.setVariableValue("ignorerefentityids",
                "perm_userdatarules,perm_roledatarules,perm_datarules,perm_datarule,perm_userovralldr,perm_roledatarule,perm_roledatarule_prop");
        e.getValidators().add(new DataRuleDelValidator());
    }
}

/*
 * Adds BusiRoleGroupDelValidator to the validators of the business role group delete operation.
 */
package kd.bos.permission.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class BusiRoleGroupDelOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		e.getValidators().add(new BusiRoleGroupDelValidator());
	}

}

/*
 * Adds EntityMapSaveValidator to the save operation's validators, without calling
 * super.onAddValidators first.
 */
package kd.bos.permission.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

@Deprecated
public class EntityMapSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new EntityMapSaveValidator());
	}
	
}

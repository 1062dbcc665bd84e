// Stand-in for the host platform's BeforeOperationArgs: the rows that passed validation, before the transaction.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {

	private final List<ExtendedDataEntity> validExtDataEntities;

	private boolean cancel;

	public BeforeOperationArgs(List<ExtendedDataEntity> validExtDataEntities) {
		this.validExtDataEntities = validExtDataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
	}

	/**
	 * The live list: a row removed from it leaves the operation.
	 */
	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}

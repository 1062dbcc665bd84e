// Stand-in for the host platform's AfterOperationArgs: the rows written, after the transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs {

	private final DynamicObject[] dataEntities;

	public AfterOperationArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}

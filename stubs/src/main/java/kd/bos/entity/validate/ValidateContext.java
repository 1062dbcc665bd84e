// Stand-in for the host platform's validation context: the type of the rows a validator checks.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ValidateContext {

	private final DynamicObjectType subEntityType;

	public ValidateContext(DynamicObjectType subEntityType) {
		this.subEntityType = subEntityType;
	}

	public DynamicObjectType getSubEntityType() {
		return subEntityType;
	}
}

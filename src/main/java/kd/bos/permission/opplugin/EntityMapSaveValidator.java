package kd.bos.permission.opplugin;

import kd.bos.entity.validate.AbstractValidator;

/**
 * The validator that {@link EntityMapSaveOp} registers for the (deprecated) entity map save.
 * No file of this project states what it checks, so it holds no rule of its own and lets every row through.
 */
@Deprecated
public class EntityMapSaveValidator extends AbstractValidator {

	/**
	 * No error message is added, so this validator never stops the save.
	 */
	@Override
	public void validate() {
		// No rule is known for the entity map save.
	}
}

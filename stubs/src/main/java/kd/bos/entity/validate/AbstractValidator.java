// Stand-in for the host platform's AbstractValidator: checks the operation's rows and collects errors per row.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities;

	protected String entityKey;

	private String operationName;

	private OperateOption option;

	private final Map<ExtendedDataEntity, List<String>> validateResult = new LinkedHashMap<>();

	public abstract void validate();

	/**
	 * Called by the engine before {@link #validate()}: the operation's entity, name and option.
	 */
	public void initialize(String entityKey, String operationName, OperateOption option) {
		this.entityKey = entityKey;
		this.operationName = operationName;
		this.option = option;
	}

	public String getOperationName() {
		return operationName;
	}

	public OperateOption getOption() {
		return option;
	}

	/**
	 * The validation's context: the type of the operation's entity.
	 */
	public ValidateContext getValidateContext() {
		return new ValidateContext(new DynamicObjectType(entityKey));
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		validateResult.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
	}

	/**
	 * The messages added per row, which the engine reports and whose rows leave the operation.
	 */
	public Map<ExtendedDataEntity, List<String>> getValidateResult() {
		return validateResult;
	}
}

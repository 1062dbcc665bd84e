// Stand-in for the host platform's AbstractValidator: checks the operation's rows and collects errors per row.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities;

	private final Map<ExtendedDataEntity, List<String>> validateResult = new LinkedHashMap<>();

	public abstract void validate();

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

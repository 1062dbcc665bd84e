// Stand-in for the host platform's OperationResult: whether the operation went through, and its errors per row.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	/**
	 * One error: the row's pk (null for the whole operation) and the message.
	 */
	public record Error(Object pk, String message) {
	}

	private final List<Error> errors = new ArrayList<>();

	private boolean success;

	public void addError(Object pk, String message) {
		errors.add(new Error(pk, message));
	}

	public void addErrorInfo(OperateErrorInfo info) {
		addError(info.getPkValue(), info.getMessage());
	}

	public List<Error> getErrors() {
		return errors;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}

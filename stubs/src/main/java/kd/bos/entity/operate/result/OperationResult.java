// Stand-in for the host platform's OperationResult: whether the operation went through, and its errors per row.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	/**
	 * One error: the row's pk (null for the whole operation), the row label a validator set (else
	 * null) and the message.
	 */
	public record Error(Object pk, String billNo, String message) {
	}

	private final List<Error> errors = new ArrayList<>();

	private boolean success;

	public void addError(Object pk, String message) {
		addError(pk, null, message);
	}

	public void addError(Object pk, String billNo, String message) {
		errors.add(new Error(pk, billNo, message));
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

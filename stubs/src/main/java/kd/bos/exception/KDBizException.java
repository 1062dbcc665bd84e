// Stand-in for the host platform's KDBizException: a business error that fails the operation with its message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}
}

// Stand-in for the host platform's PermResult: a check's outcome (code 0 is ok), its message and data.
package kd.bos.permission.model;

public class PermResult {

	private final int code;

	private final String msg;

	private final Object data;

	private PermResult(int code, String msg, Object data) {
		this.code = code;
		this.msg = msg;
		this.data = data;
	}

	public static PermResult ok() {
		return new PermResult(0, null, null);
	}

	public static PermResult ok(Object data) {
		return new PermResult(0, null, data);
	}

	public static PermResult fail(String msg) {
		return new PermResult(1, msg, null);
	}

	public boolean isOk() {
		return code == 0;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public Object getData() {
		return data;
	}
}

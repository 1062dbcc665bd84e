// Stand-in for the host platform's Log: writes to standard error, so that the runner's output stays plain JSON.
package kd.bos.logging;

public class Log {

	public void error(String message, Throwable t) {
		System.err.println(message + ": " + t);
	}

	public void error(Throwable t) {
		System.err.println(t);
	}

	public void error(String message) {
		System.err.println(message);
	}

	/**
	 * The arguments fill the message's {@code {}} in order.
	 */
	public void error(String format, Object... args) {
		StringBuilder message = new StringBuilder(format);
		for (Object arg : args) {
			int at = message.indexOf("{}");
			if (at < 0) {
				message.append(' ').append(arg);
			} else {
				message.replace(at, at + 2, String.valueOf(arg));
			}
		}
		System.err.println(message);
	}

	public void warn(String message, Throwable t) {
		System.err.println(message + ": " + t);
	}

	public void debug(String message) {
	}
}

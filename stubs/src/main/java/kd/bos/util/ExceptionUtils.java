// Stand-in for the host platform's ExceptionUtils: an exception's stack trace as text.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	private ExceptionUtils() {
	}

	public static String getExceptionStackTraceMessage(Exception e) {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}

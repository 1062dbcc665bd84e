// Stand-in for the host platform's LogFactory: one Log per class.
package kd.bos.logging;

public class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		return new Log();
	}
}

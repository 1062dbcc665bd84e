// Stand-in for the host platform's Log: a named logger on the JDK's System.Logger.
package kd.bos.logging;

public class Log {

	private final System.Logger logger;

	Log(String name) {
		this.logger = System.getLogger(name);
	}
}

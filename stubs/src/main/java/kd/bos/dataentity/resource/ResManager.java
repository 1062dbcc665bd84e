// Stand-in for the host platform's ResManager: returns the given text, with its arguments formatted.
package kd.bos.dataentity.resource;

public class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String key, String project, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}

// Stand-in for the host platform's LicenseServiceHelper: a licence service, which here always refuses.
package kd.bos.servicehelper.license;

import kd.bos.exception.KDBizException;

public class LicenseServiceHelper {

	private LicenseServiceHelper() {
	}

	/**
	 * Refuses: the stand-in grants no licence.
	 */
	public static void addUser2LicGroupDif(long userId) {
		throw new KDBizException("No licence is available for user " + userId + ".");
	}
}

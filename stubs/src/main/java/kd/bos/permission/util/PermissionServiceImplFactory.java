// Stand-in for the host platform's PermissionServiceImplFactory: the permission service implementation.
package kd.bos.permission.util;

import kd.bos.permission.service.AbstractPermissionServiceImpl;

public class PermissionServiceImplFactory {

	private PermissionServiceImplFactory() {
	}

	/**
	 * The project passes null, the default implementation.
	 */
	public static AbstractPermissionServiceImpl getImpl(Object name) {
		return new AbstractPermissionServiceImpl() {
		};
	}
}

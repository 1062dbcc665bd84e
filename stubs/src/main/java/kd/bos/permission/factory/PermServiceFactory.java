// Stand-in for the host platform's PermServiceFactory: the permission services by name.
package kd.bos.permission.factory;

public class PermServiceFactory {

	private static final String[] PACKAGES = { "kd.bos.permission.service", "kd.bos.permission.service.comrole",
			"kd.bos.permission.service.admingroup" };

	private PermServiceFactory() {
	}

	/**
	 * A new instance of the service class of that name, looked up in the service packages.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getService(String name) {
		for (String pkg : PACKAGES) {
			try {
				return (T) Class.forName(pkg + "." + name).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				continue;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("no permission service " + name);
	}
}

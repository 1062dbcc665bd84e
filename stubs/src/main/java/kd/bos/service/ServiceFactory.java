// Stand-in for the host platform's ServiceFactory: the host's micro-services by name.
package kd.bos.service;

import kd.bos.permission.service.scheme.EncryptSchemeService;

public class ServiceFactory {

	private ServiceFactory() {
	}

	public static Object getService(String name) {
		if ("EncryptSchemeService".equals(name)) {
			return new EncryptSchemeService();
		}
		throw new IllegalArgumentException("no service " + name);
	}
}

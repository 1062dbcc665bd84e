// Stand-in for the host platform's ORM: generates ids of an entity from the in-memory store.
package kd.bos.orm;

import kd.bos.standin.Store;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/**
	 * An id no stored row of the entity holds yet.
	 */
	public long genLongId(String entityName) {
		return Store.nextId(entityName);
	}
}

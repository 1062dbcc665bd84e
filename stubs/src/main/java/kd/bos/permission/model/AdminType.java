// Stand-in for the host platform's AdminType: the kind of administrator a user is.
package kd.bos.permission.model;

public enum AdminType {

	/** A member of a top (level 1) admin group. */
	TOP,

	/** A member of admin groups below the top. */
	GROUP
}

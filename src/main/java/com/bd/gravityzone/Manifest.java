/*
 * Holds permission name strings as constants so that code can refer to them without repeating the
 * literals.
 */
package com.bd.gravityzone;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.bd.gravityzone.permission.C2D_MESSAGE";
		public static final java.lang.String remotectrl="com.bd.gravityzone.remotectrl";
	}
	
}

/*
 * Holds a single string resource id as a compile-time constant.
 */
package app.services;

public final class DialogResources {



	public static final int stringRes = 2131690161;

}

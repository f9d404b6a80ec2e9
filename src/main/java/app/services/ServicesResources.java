/*
 * Exposes the ServicesUtil version constant and resource loading through a subclass of
 * ServicesUtil.
 */
package app.services;

import android.content.Context;
import android.content.res.Resources;

public final class ServicesResources extends ServicesUtil {

   @Deprecated
	public static final int deprecatedVersion = ServicesUtil.SERVICES_VERSION;

	public static Resources getServicesResources(Context application) {
		return ServicesUtil.loadResources(application);
	}
}

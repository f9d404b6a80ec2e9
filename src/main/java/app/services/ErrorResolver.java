/*
 * Maps availability error codes to recovery intents and wraps the other availability queries,
 * handing status checks, error strings and package lookups to ServicesUtil.
 * getErrorResolutionIntent picks an intent by code, and getErrorPendingIntent wraps that intent in
 * a PendingIntent. getApkAvailabilityCode checks against the built-in playServicesVersion and
 * substitutes code 18 when ServicesUtil.isUpdating reports true.
 */
package app.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import device.DeviceProfile;
import intents.PendingIntentFactory;
import refreshPorraFragment.StoreIntents;
import wrappers.PackageWrappers;

public class ErrorResolver {

	public static final int playServicesVersion = ServicesUtil.SERVICES_VERSION;

	private static final ErrorResolver instance = new ErrorResolver();

	ErrorResolver() {}

    /**
     * Codes 1 and 2 give a store intent for the services package, or the alternate intent when
     * DeviceProfile says the device needs it. Code 3 gives a package intent, and any other code
     * gives null. The store tag has the form "gcore_<version>-<detail>-<package>-<versionCode>",
     * with each missing part left empty; a null context with a null detail gives
     * "gcore_<version>---".
     */
    public Intent getErrorResolutionIntent(Context context, int errorCode, String detailMessage) {
        switch (errorCode) {
            case 1:
            case 2:
                if (context == null || !DeviceProfile.needsAlternateIntent(context)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("gcore_");
                    builder.append(playServicesVersion);
                    builder.append("-");
                    if (!TextUtils.isEmpty(detailMessage)) {
                        builder.append(detailMessage);
                    }
                    builder.append("-");
                    if (context != null) {
                        builder.append(context.getPackageName());
                    }
                    builder.append("-");
                    if (context != null) {
                        // An unknown package leaves the version part empty; the exception is
                        // swallowed so the intent is still returned.
                        try {
                            builder.append(PackageWrappers.forContext(context).getPackageInfo(context.getPackageName(), 0).versionCode);
                        } catch (PackageManager.NameNotFoundException e2) {
                        }
                    }
                    return StoreIntents.createStoreIntent("com.google.android.gms", builder.toString());
                }
                return StoreIntents.createAlternateIntent();
            case 3:
                return StoreIntents.createPackageIntent("com.google.android.gms");
            default:
                return null;
        }
    }

	public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int resultCode) {
		return getErrorPendingIntent(context, errorCode, resultCode, null);
	}

	public PendingIntent getErrorPendingIntent(Context context, int errorCode, int resultCode, String detailMessage) {
		Intent errorResolutionIntent = getErrorResolutionIntent(context, errorCode, detailMessage);
		// Codes with no resolution intent return null without creating a PendingIntent.
		return errorResolutionIntent == null ? null : PendingIntentFactory.create(context, resultCode, errorResolutionIntent, PendingIntentFactory.BASE_FLAGS | 134217728);
	}

	public String getErrorString(int errorCode) {
		return ServicesUtil.getErrorString(errorCode);
	}

	public int getApkAvailabilityCode(Context application) {
		return getCheckedErrorCode(application, playServicesVersion);
	}

	public int getCheckedErrorCode(Context application, int errorCode) {
        int errorCode2 = ServicesUtil.checkAvailability(application, errorCode);
        // The raw code from ServicesUtil.checkAvailability is kept unless the updating check
        // overrides it with 18.
        return ServicesUtil.isUpdating(application, errorCode2) ? 18 : errorCode2;
    }

	public boolean hasPackage(Context application, String packageName) {
		return ServicesUtil.isPackagePresent(application, packageName);
	}
	public boolean isUserRecoverableError(int errorCode) {
		return ServicesUtil.isRecoverableError(errorCode);
	}
}

/*
 * Checks whether a package's single signing certificate matches known signatures. A process-wide
 * instance is created lazily under a class lock, after SecurityProviderInstaller is initialised.
 * isGooglePackage accepts a match against the first known signature. A match against any known
 * signature counts only when ServicesUtil.acceptsTestKeys allows it for the application context.
 */
package app.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import javax.annotation.Nullable;

import refreshPorraFragment.Checks;

public class SignatureVerifier {
	@Nullable
	private static SignatureVerifier instance = null;

	private final Context appContext;

	public SignatureVerifier(Context context) {
		this.appContext = context.getApplicationContext();
	}

	public static SignatureVerifier getInstance(Context application) {
		Checks.notNull(application);
		// Locking on the class makes concurrent first calls create one instance and run the
		// initialisation once.
		synchronized (SignatureVerifier.class) {
			if (instance == null) {
				SecurityProviderInstaller.initialize(application);
				instance = new SignatureVerifier(application);
			}
		}
		return instance;
	}

	@Nullable
    final static KnownSignature findMatchingSignature(PackageInfo info, KnownSignature... knownSignatures) {
        Signature[] signatures = info.signatures;
        if (signatures == null) {
            return null;
        }
        // Any signature count other than one, including zero, yields null even though the log
        // message mentions only more than one.
        if (signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        SignatureBytes signatureBytes = new SignatureBytes(info.signatures[0].toByteArray());
        for (int i = 0; i < knownSignatures.length; i++) {
            // Comparison is left to KnownSignature.equals with the wrapped bytes, and the first
            // match in argument order is returned.
            if (knownSignatures[i].equals(signatureBytes)) {
                return knownSignatures[i];
            }
        }
        return null;
    }



    public boolean isGooglePackage(PackageInfo application) {
		if (application == null) {
			return false;
		}
		if (matchesKnownSignatures(application, false)) {
			return true;
		}
		if (matchesKnownSignatures(application, true)) {
			if (ServicesUtil.acceptsTestKeys(this.appContext)) {
				return true;
			}
			Log.w("GoogleSignatureVerifier", "Test-keys aren't accepted on this build.");
		}
		return false;
	}

	public final static boolean matchesKnownSignatures(PackageInfo application, boolean useTestKey) {
		if (application == null || application.signatures == null) {
			return false;
		}
		return (useTestKey ?
                findMatchingSignature(application, KnownSignatures.SIGNATURES) :
                findMatchingSignature(application, KnownSignatures.SIGNATURES[0])
        )
                != null;
	}
}

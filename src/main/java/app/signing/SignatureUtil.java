/*
 * Builds a text fingerprint of the signing certificates of the running app's package. Each
 * certificate is hashed with SHA-1 and Base64-encoded, and the results are joined with ':'. An
 * empty string is returned when the package info or the SHA-1 algorithm is not available.
 */
package app.signing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignatureUtil {
    public static final SignatureUtil INSTANCE = new SignatureUtil();

    private SignatureUtil() {
    }

    /**
     * Static, so callers need no instance. The certificates come from
     * PackageManager.GET_SIGNATURES.
     */
    public static final String getSignatureSha1(Context ctx) {
        StringBuilder sb;
        String s;
        try {
            Signature[] signatures = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            sb = new StringBuilder();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            // Base64 SHA-1 digest of every signing certificate, separated by ':'
            for (Signature signature : signatures) {
                messageDigest.update(signature.toByteArray());
                // MessageDigest.digest() resets the digest, so each certificate is hashed on its
                // own rather than added to the previous hash.
                sb.append(Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
                sb.append(":");
            }
            // Removes the ':' that follows the last digest; when there are no signatures the
            // builder is empty and the result is "".
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            s = sb.toString();
            return s;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // A missing package or a missing SHA1 algorithm gives an empty string rather than an
            // exception.
            return "";
        }
    }
}

// Stand-in for SignatureUtils of CWAC-Security, which no registry serves.
package com.commonsware.cwac.security;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtils {

    public static String getSignatureHash(Context context, String pkg)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        byte[] cert = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) {
            hash.append(hash.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        return hash.toString();
    }
}

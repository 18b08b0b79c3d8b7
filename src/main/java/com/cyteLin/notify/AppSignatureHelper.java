/*
 * Computes the SMS Retriever app hash for each signing certificate the package manager reports for
 * this app. A lookup or digest failure is logged and leaves the list empty; it is never thrown.
 */
package com.cyteLin.notify;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app hash the SMS Retriever expects at the end of a verification SMS: the first 11
 * Base64 characters of SHA-256("package signature").
 */
public class AppSignatureHelper extends ContextWrapper {

    public AppSignatureHelper(Context context) {
        super(context);
    }

    public List<String> getAppSignatures() {
        List<String> hashes = new ArrayList<>();
        try {
            Signature[] signatures = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                // Each certificate gets its own hash, so an app signed with several certificates
                // yields several entries.
                hashes.add(hash(getPackageName(), signature.toCharsString()));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            DebugLog.log("AppSignatureHelper", e.toString());
        }
        return hashes;
    }

    static String hash(String packageName, String signature) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Fixing UTF-8 keeps the hashed bytes the same whatever the device's default charset.
        byte[] sha = digest.digest((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
        // Nine digest bytes are 72 bits, which Base64 encodes as exactly 12 characters with no
        // padding; the first 11 of them form the hash.
        return Base64.encodeToString(Arrays.copyOfRange(sha, 0, 9), Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11);
    }
}

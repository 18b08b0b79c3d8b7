// Stand-in for Google Mobile Ads (not served): ads never load.
package com.google.android.gms.ads.initialization;

/**
 * This has no getAdapterStatusMap, unlike the SDK's status.
 */
public final class InitializationStatus {

    public InitializationStatus() {
    }
}

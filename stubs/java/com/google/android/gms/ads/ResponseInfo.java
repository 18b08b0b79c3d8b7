// Stand-in for Google Mobile Ads (not served): ads never load, so no response was received.
package com.google.android.gms.ads;

public final class ResponseInfo {

    ResponseInfo() {
    }

    @Override
    public String toString() {
        return "ResponseInfo{no ad response}";
    }
}

// Stand-in for Google Mobile Ads (not served): loads fail with code 3 (no fill) unless a test makes rewarded ads fill.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    /** The code every load fails with: no ad was available to fill the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * This is never null here, whereas the SDK's getResponseInfo can return null.
     */
    private final ResponseInfo responseInfo = new ResponseInfo();

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + getCode() + ", message=" + getMessage() + "}";
    }
}

/*
 * Two constant choices, with DEFAULT set to PREFER_ARGB_8888.
 */
package com.cyteLin.notify;

public enum ImagePreference {

    PREFER_ARGB_8888,
    PREFER_RGB_565;

    public static final ImagePreference DEFAULT = PREFER_ARGB_8888;

}

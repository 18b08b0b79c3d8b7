// Stand-in for Google Maps (it draws only with the Play services app): marker pictures.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // This works without map initialization, unlike the SDK.
        return new BitmapDescriptor(bitmap);
    }
}

// Stand-in for Google Maps (it draws only with the Play services app): a change to the camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The position the camera takes when this update is applied to {@code current}. */
    abstract CameraPosition apply(CameraPosition current);
}

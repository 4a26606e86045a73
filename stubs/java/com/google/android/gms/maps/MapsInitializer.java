// Stand-in for the Google Maps Android API (not served here): MapsInitializer.
// There is no map service behind the stand-in, so there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}

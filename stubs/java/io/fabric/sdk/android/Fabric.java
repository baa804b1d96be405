package io.fabric.sdk.android;

import android.content.Context;

/**
 * A stand-in for the Fabric SDK entry point (crash reporting service, not rebuilt here).
 * with() starts no kit and sends nothing; it only returns an instance.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}

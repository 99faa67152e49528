// Stand-in for the location services' API key (play-services-location can't run here).
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}

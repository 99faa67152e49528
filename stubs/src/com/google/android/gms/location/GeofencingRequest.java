// Stand-in for the location services' geofencing request (play-services-location can't run here):
// the app builds none, so it is a type only.
package com.google.android.gms.location;

public class GeofencingRequest {
    private GeofencingRequest() {
    }
}

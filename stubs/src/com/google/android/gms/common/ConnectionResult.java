// Stand-in for the location services' connection result (play-services-location can't run here): a type only.
package com.google.android.gms.common;

/** The stand-in's client always connects, so no result is ever made. */
public class ConnectionResult {
    private ConnectionResult() {
    }
}

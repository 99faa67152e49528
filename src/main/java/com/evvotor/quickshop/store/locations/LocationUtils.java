/*
 * Spherical-earth geometry helpers: calculateDerivedPosition projects a point a given distance
 * along a compass bearing, and calculateBoundingBox calls it for north, south, east and west to
 * turn a centre and radius into a latitude/longitude rectangle for box queries.
 */
package com.evvotor.quickshop.store.locations;

import android.graphics.PointF;
import android.graphics.RectF;

public class LocationUtils {

    private static final double EARTH_RADIUS_IN_M = 6371000;

    public static RectF calculateBoundingBox(double lat, double lng, double radiusInMetres){

        PointF currentCenter = new PointF((float)lat, (float)lng);

        PointF north = calculateDerivedPosition(currentCenter, radiusInMetres, 0.0);
        PointF south = calculateDerivedPosition(currentCenter, radiusInMetres, 180.0);
        PointF east =  calculateDerivedPosition(currentCenter, radiusInMetres, 90.0);
        PointF west =  calculateDerivedPosition(currentCenter, radiusInMetres, 270.0);

        // left/right hold the latitude range, bottom/top the longitude range
        return new RectF(
                south.x,
                east.y,
                north.x,
                west.y
        );
    }

    // Point reached from pointF (x = lat, y = lng in degrees) after range metres along the given bearing
    public static PointF calculateDerivedPosition(
            PointF pointF,
            double range,
            double angle){

        double pLatA = Math.toRadians(pointF.x);
        double pLonA = Math.toRadians(pointF.y);
        // Distance as an angle on the sphere, e.g. 1000 m / 6371000 m ≈ 0.000157 rad.
        double angularDistance = range / EARTH_RADIUS_IN_M;
        // Bearing in degrees clockwise from north: 0 north, 90 east, 180 south, 270 west.
        double trueCourse = Math.toRadians(angle);

        double lat = Math.asin(
                Math.sin(pLatA) * Math.cos(angularDistance) +
                        Math.cos(pLatA) * Math.sin(angularDistance) * Math.cos(trueCourse));

        double dlon = Math.atan2(
                Math.sin(trueCourse) * Math.sin(angularDistance) * Math.cos(pLatA),
                Math.cos(angularDistance) - Math.sin(pLatA) * Math.sin(lat));

        // Shifts by π, takes the remainder modulo 2π and shifts back, so a longitude of 190°
        // becomes −170°: 190° + 180° = 370°, mod 360° = 10°, minus 180° = −170°.
        double lon = ((pLonA + dlon + Math.PI) % (Math.PI * 2)) - Math.PI;

        lat = Math.toDegrees(lat);
        lon = Math.toDegrees(lon);

        return new PointF((float)lat, (float)lon);
    }
}

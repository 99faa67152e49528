/*
 * Holds one store's name, ids, address lines, location, opening hours and distance for display,
 * filled from either a search response entry or a Store location. The two constructors copy
 * different subsets, and the distance fields come only from setters, so callers set them after
 * construction.
 */
package com.evvotor.quickshop.store;

import com.evvotor.quickshop.store.jobs.StoresFoundResponse;
import com.evvotor.quickshop.store.locations.Store;

public class StoreModel {
    private String name;
    private String storeId;
    private String code;
    /**
     * distance and distanceInMeters are kept separately and stay 0 until set; nothing here
     * converts one into the other.
     */
    private float distance;
    private float distanceInMeters;
    private double lat;
    private double lng;
    private String address1;
    private String address2;
    private String address3;
    private String county;
    private String postCode;
    private String openingTimes;

    /**
     * Leaves every field at its default: null strings and zero numbers.
     */
    public StoreModel() {}

    /**
     * From a search response entry, lat and lng stay 0.0, the entry's zip becomes postCode and its
     * id becomes storeId.
     */
    public StoreModel(StoresFoundResponse.TradeCounters counters) {
        name = counters.name;
        address1 = counters.address1;
        address2 = counters.address2;
        address3 = counters.address3;
        county = counters.county;
        postCode = counters.zip;
        storeId = counters.id;
        openingTimes = counters.standardOpenHours;
        code = counters.code;
    }

    /**
     * From a Store, the town fills address3, the branch code fills code, and the coordinates are
     * copied.
     */
    public StoreModel(Store store) {
        storeId = store.getId();
        name = store.getName();
        code = store.getBranchCode();
        lat = store.getLat();
        lng = store.getLng();
        address1 = store.getAddress();
        address2 = store.getAddress2();
        address3 = store.getTown();
        county = store.getCounty();
        postCode = store.getPostCode();
        openingTimes = store.getStandardOpenHours();
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getStoreId() {
        return storeId;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(float distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getCounty() {
        return county;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getOpeningTimes() {
        return openingTimes;
    }

    /**
     * Lists every field, with strings quoted and numbers bare; a null string shows as null inside
     * the quotes.
     */
    @Override
    public String toString() {
        return "StoreModel{" +
                "name='" + name + '\'' +
                ", storeId='" + storeId + '\'' +
                ", code='" + code + '\'' +
                ", distance=" + distance +
                ", distanceInMeters=" + distanceInMeters +
                ", lat=" + lat +
                ", lng=" + lng +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", address3='" + address3 + '\'' +
                ", county='" + county + '\'' +
                ", postCode='" + postCode + '\'' +
                ", openingTimes='" + openingTimes + '\'' +
                '}';
    }
}

package com.evvotor.quickshop.store.locations;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class StoreJSON {

    @SerializedName("branchCode")
    private String branchCode;
    @SerializedName("lat")
    private String lat;
    @SerializedName("lng")
    private String lng;
    @SerializedName("isNew")
    private String isNew;
    @SerializedName("address")
    private String address;
    @SerializedName("address2")
    private String address2;
    @SerializedName("standardOpenHours")
    private String standardOpenHours;
    @SerializedName("web")
    private String web;
    /**
     * The JSON key is lower-case postcode, unlike the field and the postCode column name in
     * StoreDao.
     */
    @SerializedName("postcode")
    private String postCode;
    @SerializedName("county")
    private String county;
    @SerializedName("town")
    private String town;
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getLat() {
        return toDouble(lat);
    }

    public Double getLng() {
        return toDouble(lng);
    }

    public String getAddress() {
        return address;
    }

    public String getAddress2() {
        return address2;
    }

    public String getTown() {
        return town;
    }

    public String getCounty() {
        return county;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getStandardOpenHours() {
        return standardOpenHours;
    }

    public String getWeb() {
        return web;
    }

    public Boolean isNew() {
        return toBoolean(isNew);
    }

    public String getBranchCode() {
        return branchCode;
    }

    /**
     * Only the exact text "1" counts as true; null, "0", "true" or " 1" all give false.
     */
    private boolean toBoolean(String s) {
        return "1".equals(s);
    }

    /**
     * Returns null when the text is missing, and logs and returns null when it is not a number,
     * e.g. "" or "n/a".
     */
    private Double toDouble(String s) {
        if (s == null) {
            return null;
        }
        try {
            // parseDouble trims surrounding whitespace, so " 51.5 " parses to 51.5.
            return Double.parseDouble(s);
        } catch(NumberFormatException e){
            // Logged with the offending text and swallowed; the method then falls through to
            // return null.
            Log.e(StoreJSON.class.getName(), "Error converting to double: " + s, e);
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints the raw stored strings, so lat, lng and isNew appear as received rather than as
        // converted values.
        return "StoreJSON{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", lat='" + lat + '\'' +
                ", lng='" + lng + '\'' +
                ", address='" + address + '\'' +
                ", address2='" + address2 + '\'' +
                ", town='" + town + '\'' +
                ", county='" + county + '\'' +
                ", postCode='" + postCode + '\'' +
                ", standardOpenHours='" + standardOpenHours + '\'' +
                ", web='" + web + '\'' +
                ", isNew='" + isNew + '\'' +
                ", branchCode='" + branchCode + '\'' +
                '}';
    }
}

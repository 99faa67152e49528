/*
 * Gson target for a stores-found response: a result code, the searched location, matching locality
 * names, optional messages and a list of trade counters, each with address lines, opening hours,
 * flags and a distance. Gson fills the public fields by reflection through the @SerializedName
 * keys, so a key absent from the JSON leaves its field at the Java default (null, false or 0).
 */
package com.evvotor.quickshop.store.jobs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Fields are only written by Gson's reflection, so no code assigns them and the unused warnings
 * are silenced.
 */
@SuppressWarnings("unused")
public class StoresFoundResponse {

    /**
     * One entry per counter in the tradeCounters array; the JSON keys new and newFlag map to two
     * separate booleans.
     */
    public static class TradeCounters {
        @SerializedName("active")           public boolean isActive;
        @SerializedName("addr1")            public String address1;
        @SerializedName("addr2")            public String address2;
        @SerializedName("addr3")            public String address3;
        @SerializedName("code")             public String code;
        @SerializedName("comingSoon")       public boolean isComingSoon;
        @SerializedName("county")           public String county;
        @SerializedName("directions")       public String directions;
        @SerializedName("distance")         public float distance;
        @SerializedName("id")               public String id;
        @SerializedName("image")            public String imagePath;
        @SerializedName("map")              public String mapPath;
        @SerializedName("name")             public String name;
        @SerializedName("new")              public boolean isNew;
        @SerializedName("newFlag")          public boolean isNewFlag;
        @SerializedName("region")           public String region;
        @SerializedName("seasonOpenHours")  public String seasonOpenHours;
        @SerializedName("seasonOpenTitle")  public String seasonOpenTitle;
        @SerializedName("standardOpenHours")public String standardOpenHours;
        @SerializedName("standardOpenTitle")public String standardOpenTitle;
        @SerializedName("town")             public String town;
        @SerializedName("zip")              public String zip;
    }

    @SerializedName("result")       public int resultCode;
    @SerializedName("location")     public String location;
    @SerializedName("localities")   public List<String> localities;
    @SerializedName("tradeCounters")public List<TradeCounters> tradeCounters;
    @SerializedName("messages")     public String[] messages;
}

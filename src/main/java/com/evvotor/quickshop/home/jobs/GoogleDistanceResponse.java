/*
 * Gson model of a distance-matrix JSON reply, reduced to an array of travel durations.
 * getDurations reads only the first row and keeps one slot per element, in element order.
 * Whole-response and per-element "OK" status checks decide which slots hold a value and which hold
 * null.
 */
package com.evvotor.quickshop.home.jobs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GoogleDistanceResponse {
    private static final String STATUS_OK = "OK";
    @SerializedName("destination_addresses")
    private List<String> destinationAddresses;
    @SerializedName("origin_addresses")
    private List<String> originAddresses;
    @SerializedName("rows")
    private List<Row> rows;
    @SerializedName("status")
    private String status;

    /**
     * Returns null when the response status is not OK, when rows are empty, or when the first row
     * has no elements. Otherwise slot n holds element n's duration, or null if that element's
     * status is not OK or it has no duration.
     */
    TextAndValue[] getDurations() {
        if (!isOK()) {
            return null;
        }
        Row distances = rows.get(0);
        if (distances != null && distances.elements != null && distances.elements.size() != 0) {
            TextAndValue[] result = new TextAndValue[distances.elements.size()];
            for (int n = 0; n < result.length; n++) {
                final Row.Element element = distances.elements.get(n);
                result[n] = (element.isOK() && element.duration != null ? element.duration : null);
            }
            return result;
        } else {
            return null;
        }
    }

    private boolean isOK() {
        // Also requires at least one row, so rows.get(0) in getDurations cannot go out of range.
        return STATUS_OK.equals(status) && rows != null && rows.size() > 0;
    }

    /**
     * Gson maps the "text" and "value" keys. The numeric value is what NearestStoreByTimeJob
     * compares.
     */
    public static class TextAndValue {
        @SerializedName("text")
        private String text;
        @SerializedName("value")
        private double value;

        public String getText() {
            return text;
        }

        public double getValue() {
            return value;
        }
    }

    private class Row {
        @SerializedName("elements")
        private List<Element> elements;

        private class Element {
            @SerializedName("distance")
            private TextAndValue distance;
            @SerializedName("duration")
            private TextAndValue duration;
            @SerializedName("status")
            private String status;

            boolean isOK() {
                return STATUS_OK.equals(status);
            }
        }
    }
}

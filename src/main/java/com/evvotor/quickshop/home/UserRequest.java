/*
 * Immutable credentials that Gson writes as a JSON object with email and password keys.
 */
package com.evvotor.quickshop.home;

import com.google.gson.annotations.SerializedName;

/** Login request body. */
public class UserRequest {
    @SerializedName("email")
    private final String email;
    @SerializedName("password")
    private final String password;

    public UserRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}

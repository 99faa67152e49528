/*
 * Read-only result of an account call, filled by Gson from JSON field names, with the profile
 * nested as UserProfile.
 */
package com.evvotor.quickshop.home;

import com.google.gson.annotations.SerializedName;

/**
 * Account response. The profile is also stored as JSON in preferences, together with the password
 * and persistence flag the app sets on it.
 */
public class UserResponse {
    /**
     * Gson sets fields directly, so keys missing from the JSON leave result at 0 and loginStatus
     * and profile null.
     */
    @SerializedName("result")
    private int result;
    @SerializedName("loginStatus")
    private String loginStatus;
    @SerializedName("profile")
    private UserProfile profile;

    public int getResult() {
        return result;
    }

    public String getLoginStatus() {
        return loginStatus;
    }

    public UserProfile getProfile() {
        return profile;
    }

    /**
     * Only password and loginPersistent have setters, so only these can be changed before the
     * profile is saved as JSON. A missing loginPersistent key reads as false.
     */
    public static class UserProfile {
        @SerializedName("id")
        private String id;
        @SerializedName("email")
        private String email;
        @SerializedName("brand")
        private String brand;
        @SerializedName("password")
        private String password;
        @SerializedName("loginPersistent")
        private boolean loginPersistent;

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }

        public String getBrand() {
            return brand;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public boolean getLoginPersistent() {
            return loginPersistent;
        }

        public void setLoginPersistent(boolean loginPersistent) {
            this.loginPersistent = loginPersistent;
        }
    }
}

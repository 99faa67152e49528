// Stand-in for the location services' task listener (play-services-location can't run here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

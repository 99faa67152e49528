// Stand-in for the location services' task listener (play-services-location can't run here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

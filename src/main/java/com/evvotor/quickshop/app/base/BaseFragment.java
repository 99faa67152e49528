/*
 * Fragment base that reaches the application through the host activity and checks connectivity.
 */
package com.evvotor.quickshop.app.base;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evvotor.quickshop.app.AppUtilsKt;
import com.evvotor.quickshop.app.EvvotorApplication;

public class BaseFragment extends Fragment {

    /** Null while the fragment is not attached to an activity. */
    public EvvotorApplication getApp() {
        FragmentActivity activity = getActivity();
        return activity != null ? (EvvotorApplication) activity.getApplication() : null;
    }

    /**
     * A null context, as when detached, counts as offline without calling the network check.
     */
    protected boolean checkConnectivity(Context context) {
        return context != null && AppUtilsKt.isNetworkAvailable(context);
    }
}

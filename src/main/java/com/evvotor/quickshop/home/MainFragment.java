/*
 * Contract for a home fragment to report its navigation section and a title.
 */
package com.evvotor.quickshop.home;

import android.content.Context;

public interface MainFragment {

    MainNavigationInterface.Section getSection();
    String getTitle(Context context);
}

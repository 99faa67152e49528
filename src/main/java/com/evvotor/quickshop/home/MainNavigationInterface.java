/*
 * Contract for navigating between the home screen's sections and launching activities from an
 * Intent. Each Section constant links a Fragment class to a fixed analytics title string.
 */
package com.evvotor.quickshop.home;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.evvotor.quickshop.catalogue.list.CatalogueListFragment;
import com.evvotor.quickshop.help.FaqWebViewFragment;
import com.evvotor.quickshop.help.HelpFragment;
import com.evvotor.quickshop.help.TnCWebViewFragment;
import com.evvotor.quickshop.home.collect.OrderInStoreOnboardingMainFragment;
import com.evvotor.quickshop.project.ProjectListFragment;

public interface MainNavigationInterface {

    enum Section {
        Card (EvvotorCardFragment.class, "Home Page"),
        Project (ProjectListFragment.class, "Shopping Lists Page"),
        Catalogue (CatalogueListFragment.class, "Catalogues Homepage"),
        Help (HelpFragment.class, "Help Page"),
        TnC (TnCWebViewFragment.class, "TnC Page"),
        FAQ (FaqWebViewFragment.class, "FAQ Page"),
        OrderInStoreOnBoarding(OrderInStoreOnboardingMainFragment.class, "Shopping The Catalogue");

        /**
         * Fragment type tied to this section. The field is package-private, so it is only readable
         * inside this package.
         */
        final Class<? extends Fragment> fragmentClass;
        /**
         * Fixed page name for analytics, separate from the title a MainFragment builds from a
         * Context.
         */
        final String analyticsTitle;

        Section(Class<? extends Fragment> fragmentClass, String analyticsTitle) {
            this.fragmentClass = fragmentClass;
            this.analyticsTitle = analyticsTitle;
        }
    }

    void navigateToSection(Section section);
    void navigateToActivityWithIntent(Intent intent);
}

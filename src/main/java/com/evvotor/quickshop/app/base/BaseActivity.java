package com.evvotor.quickshop.app.base;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.SFScreenType;
import com.evvotor.quickshop.app.TealiumAnalytics;

/** Reports each resumed screen to analytics and offers fragment helpers keyed by tag. */
public abstract class BaseActivity extends AppCompatActivity {

    public EvvotorApplication getApp() {
        return (EvvotorApplication) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TealiumAnalytics.Companion.trackView(getAnalyticsPageName(), getAnalyticsPageType(), null);
    }

    /** Hands permission results on to the fragments, whose permission managers ask through this activity. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected abstract SFScreenType getAnalyticsPageType();

    protected abstract String getAnalyticsPageName();

    protected void setHomeAsUpEnabled() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /** Returns the fragment already added under tag, or adds a new one with args to the container. */
    protected <F extends Fragment> F getOrAddFragment(Class<? extends F> fragmentClass, String tag,
                                                      @IdRes int containerId, Bundle args) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = createFragment(fragmentClass, args);
            fragmentManager.beginTransaction().add(containerId, fragment, tag).commit();
        }
        return fragmentClass.cast(fragment);
    }

    /** Keeps the container's fragment if it is of the class; otherwise replaces it with a new one. */
    protected <F extends Fragment> F getOrSwapFragment(Class<? extends F> fragmentClass, String tag,
                                                       @IdRes int containerId, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(containerId);
        if (fragmentClass.isInstance(current)) {
            return fragmentClass.cast(current);
        }
        F fragment = fragmentClass.cast(createFragment(fragmentClass, null));
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        return fragment;
    }

    /** As getOrAddFragment, with the fragment as the activity's whole content. */
    protected <F extends Fragment> F getOrAddOnlyFragment(Class<? extends F> fragmentClass, String tag, Bundle args) {
        return getOrAddFragment(fragmentClass, tag, android.R.id.content, args);
    }

    /** Themed for light controls drawn over a transparent action bar. */
    protected Context getTransparentActionBarThemedContext() {
        return new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
    }

    private Fragment createFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), fragmentClass.getName());
        fragment.setArguments(args);
        return fragment;
    }
}

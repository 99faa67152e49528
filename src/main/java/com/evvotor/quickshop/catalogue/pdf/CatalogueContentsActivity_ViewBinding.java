/*
 * Connects the activity's toolbar, tabs, progress bar, list, fast scroller and title indicator
 * fields to views in its layout, and clears them again on unbind. Binding must happen after the
 * layout is set, because each view is looked up once at construction. unbind may be called only
 * once per binding.
 */
package com.evvotor.quickshop.catalogue.pdf;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.evvotor.quickshop.R;

public class CatalogueContentsActivity_ViewBinding implements Unbinder {
  private CatalogueContentsActivity target;

  @UiThread
  public CatalogueContentsActivity_ViewBinding(CatalogueContentsActivity target) {
    // Without an explicit root, the window's decor view is searched, which contains the whole
    // content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CatalogueContentsActivity_ViewBinding(CatalogueContentsActivity target, View source) {
    this.target = target;

    // Each lookup fails at once if its id is missing or the view has another type, and the quoted
    // text names the field in the error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_tabs, "field 'tabLayout'", TabLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_progress, "field 'progressBar'", ProgressBar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_list, "field 'recyclerView'", RecyclerView.class);
    target.recyclerViewFastScroller = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_fast_scroller, "field 'recyclerViewFastScroller'", SectionTitleFastScroller.class);
    target.recyclerViewSectionTitleIndicator = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_fast_scroller_title_indicator, "field 'recyclerViewSectionTitleIndicator'", SectionTitleIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CatalogueContentsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes a second unbind throw instead of nulling the fields again.
    this.target = null;

    target.toolbar = null;
    target.tabLayout = null;
    target.progressBar = null;
    target.recyclerView = null;
    target.recyclerViewFastScroller = null;
    target.recyclerViewSectionTitleIndicator = null;
  }
}

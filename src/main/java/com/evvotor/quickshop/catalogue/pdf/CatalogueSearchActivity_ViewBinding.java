/*
 * Binds the search screen's views and its empty-state link click; the one-argument constructor
 * searches the activity's window decor view, the other any given root. Each required view is found
 * by id and cast, and the link gets a debouncing listener that calls emptyLinkClicked. unbind
 * nulls every bound field and removes the listener, and may run only once.
 */
package com.evvotor.quickshop.catalogue.pdf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class CatalogueSearchActivity_ViewBinding implements Unbinder {
  private CatalogueSearchActivity target;

  /**
   * Kept so unbind can detach the click listener it set.
   */
  private View emptyLinkView;

  public CatalogueSearchActivity_ViewBinding(CatalogueSearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CatalogueSearchActivity_ViewBinding(final CatalogueSearchActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.catalogue_search_view, "field 'searchView'", SearchView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.catalogue_search_list, "field 'recyclerView'", RecyclerView.class);
    target.emptyView = Utils.findRequiredView(source, R.id.catalogue_search_empty, "field 'emptyView'");
    target.emptyInfo = Utils.findRequiredViewAsType(source, R.id.catalogue_search_empty_info, "field 'emptyInfo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.catalogue_search_empty_link, "method 'emptyLinkClicked'");
    emptyLinkView = view;
    // DebouncingOnClickListener ignores further clicks that come in right after one has been
    // handled, so a quick double tap does not call emptyLinkClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.emptyLinkClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CatalogueSearchActivity target = this.target;
    // Clearing target first makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.searchView = null;
    target.recyclerView = null;
    target.emptyView = null;
    target.emptyInfo = null;

    emptyLinkView.setOnClickListener(null);
    emptyLinkView = null;
  }
}

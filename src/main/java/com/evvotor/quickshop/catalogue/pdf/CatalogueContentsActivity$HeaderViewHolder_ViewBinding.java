/*
 * Connects a header row's title text view to its holder and later disconnects it. The constructor
 * looks the view up once in the row, and unbind may be called only once.
 */
package com.evvotor.quickshop.catalogue.pdf;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class CatalogueContentsActivity$HeaderViewHolder_ViewBinding implements Unbinder {
  private CatalogueContentsActivity.HeaderViewHolder target;

  @UiThread
  public CatalogueContentsActivity$HeaderViewHolder_ViewBinding(
      CatalogueContentsActivity.HeaderViewHolder target, View source) {
    this.target = target;

    // Fails when the row has no view with this id or it is not a TextView; the quoted text names
    // the field in that error.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_section_title, "field 'titleView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CatalogueContentsActivity.HeaderViewHolder target = this.target;
    // A second unbind finds the target already cleared and fails instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
  }
}

/*
 * Connects a section row's name and page text views to its holder, then clears them on unbind. The
 * constructor looks up each view once in the row, and unbind may be called only once.
 */
package com.evvotor.quickshop.catalogue.pdf;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class CatalogueContentsActivity$SectionViewHolder_ViewBinding implements Unbinder {
  private CatalogueContentsActivity.SectionViewHolder target;

  @UiThread
  public CatalogueContentsActivity$SectionViewHolder_ViewBinding(
      CatalogueContentsActivity.SectionViewHolder target, View source) {
    this.target = target;

    // Each lookup fails when the id is missing or is not a TextView, and the quoted text names the
    // field in the error.
    target.nameView = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_section_name, "field 'nameView'", TextView.class);
    target.pageView = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_section_page, "field 'pageView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CatalogueContentsActivity.SectionViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes a repeated unbind throw instead of nulling fields twice.
    this.target = null;

    target.nameView = null;
    target.pageView = null;
  }
}

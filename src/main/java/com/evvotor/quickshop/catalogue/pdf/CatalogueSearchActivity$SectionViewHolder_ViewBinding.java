/*
 * Binds a search-result row holder's name and page text fields to views found by id under the
 * given row view, and clears them again on unbind. The constructor fails if either view is missing
 * or has the wrong type.
 */
package com.evvotor.quickshop.catalogue.pdf;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class CatalogueSearchActivity$SectionViewHolder_ViewBinding implements Unbinder {
  private CatalogueSearchActivity.SectionViewHolder target;

  public CatalogueSearchActivity$SectionViewHolder_ViewBinding(
      CatalogueSearchActivity.SectionViewHolder target, View source) {
    this.target = target;

    target.nameView = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_section_name, "field 'nameView'", TextView.class);
    target.pageView = Utils.findRequiredViewAsType(source, R.id.catalogue_contents_section_page, "field 'pageView'", TextView.class);
  }

  @Override
  public void unbind() {
    CatalogueSearchActivity.SectionViewHolder target = this.target;
    // Clearing target first makes unbind one-shot, so a second call throws instead of nulling
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameView = null;
    target.pageView = null;
  }
}

/*
 * Connects a ProjectView to its layout. The constructor looks up each view by id and stores it in
 * the holder's fields. It also makes the row's root view pass long taps to
 * ProjectView.onLongClick, whose return value decides whether the tap is consumed. unbind clears
 * those fields and the long-tap listener and may be called only once.
 */
package com.evvotor.quickshop.project;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class ProjectView_ViewBinding implements Unbinder {
  private ProjectView target;

  private View viewSource;

  public ProjectView_ViewBinding(final ProjectView target, View source) {
    this.target = target;

    View view;
    // Each lookup throws when the id is missing from the layout or the view has a different type.
    target.itemTitle = Utils.findRequiredViewAsType(source, R.id.main_list_item_title, "field 'itemTitle'", TextView.class);
    target.itemSubtitle = Utils.findRequiredViewAsType(source, R.id.common_list_item_subtitle, "field 'itemSubtitle'", TextView.class);
    target.missingInfo = Utils.findRequiredViewAsType(source, R.id.missing_info, "field 'missingInfo'", TextView.class);
    target.isSelectedImage = Utils.findRequiredViewAsType(source, R.id.common_list_item_multiselect_image, "field 'isSelectedImage'", ImageView.class);
    target.productRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'productRecyclerView'", RecyclerView.class);
    target.dateCreated = Utils.findRequiredViewAsType(source, R.id.date, "field 'dateCreated'", TextView.class);
    view = source;
    viewSource = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick();
      }
    });
  }

  @Override
  public void unbind() {
    ProjectView target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemTitle = null;
    target.itemSubtitle = null;
    target.missingInfo = null;
    target.isSelectedImage = null;
    target.productRecyclerView = null;
    target.dateCreated = null;

    // Removing the listener drops the view's reference back to this holder.
    viewSource.setOnLongClickListener(null);
    viewSource = null;
  }
}

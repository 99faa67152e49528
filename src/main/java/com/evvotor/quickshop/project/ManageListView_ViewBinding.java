/*
 * Binds ManageListView to its layout. The project_list_manage view becomes manageListButton and
 * gets a debounced click listener that calls onClick. unbind clears the field and the listener
 * once; a second call throws IllegalStateException.
 */
package com.evvotor.quickshop.project;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class ManageListView_ViewBinding implements Unbinder {
  private ManageListView target;

  private View manageListView;

  public ManageListView_ViewBinding(final ManageListView target, View source) {
    this.target = target;

    // The description names both the field and the method for the error raised when the view is
    // missing.
    View view = Utils.findRequiredView(source, R.id.project_list_manage, "field 'manageListButton' and method 'onClick'");
    target.manageListButton = Utils.castView(view, R.id.project_list_manage, "field 'manageListButton'", TextView.class);
    manageListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    ManageListView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.manageListButton = null;

    // Detaching the listener drops the view's reference to the holder.
    manageListView.setOnClickListener(null);
    manageListView = null;
  }
}

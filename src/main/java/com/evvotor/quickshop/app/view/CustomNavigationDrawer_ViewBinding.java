/*
 * Butter Knife binding for the drawer: it assigns the header frame and the recycler view from
 * source into the target's fields, and unbind clears them.
 */
package com.evvotor.quickshop.app.view;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class CustomNavigationDrawer_ViewBinding implements Unbinder {
  private CustomNavigationDrawer target;

  @UiThread
  public CustomNavigationDrawer_ViewBinding(CustomNavigationDrawer target) {
    // The one-argument form searches the drawer's own hierarchy for the views.
    this(target, target);
  }

  @UiThread
  public CustomNavigationDrawer_ViewBinding(CustomNavigationDrawer target, View source) {
    this.target = target;

    target.header = Utils.findRequiredViewAsType(source, R.id.navigation_header, "field 'header'", FrameLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.navigation_recycler, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomNavigationDrawer target = this.target;
    // target is nulled before the fields are cleared, so a repeated unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.header = null;
    target.recyclerView = null;
  }
}

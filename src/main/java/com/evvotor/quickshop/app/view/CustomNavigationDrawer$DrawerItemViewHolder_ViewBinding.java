/*
 * Butter Knife binding for a drawer row holder: the constructor looks up the row's three views by
 * id in source and assigns them to the holder's fields, and unbind clears those fields again.
 */
package com.evvotor.quickshop.app.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class CustomNavigationDrawer$DrawerItemViewHolder_ViewBinding implements Unbinder {
  private CustomNavigationDrawer.DrawerItemViewHolder target;

  @UiThread
  public CustomNavigationDrawer$DrawerItemViewHolder_ViewBinding(CustomNavigationDrawer.DrawerItemViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // text names the field in that error.
    target.icon = Utils.findRequiredViewAsType(source, R.id.navigation_drawer_item_icon, "field 'icon'", SuperscriptButton.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.navigation_drawer_item_title, "field 'title'", TextView.class);
    target.actionIcon = Utils.findRequiredViewAsType(source, R.id.navigation_drawer_item_action_icon, "field 'actionIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomNavigationDrawer.DrawerItemViewHolder target = this.target;
    // target is nulled before the fields are cleared, so a second unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.title = null;
    target.actionIcon = null;
  }
}

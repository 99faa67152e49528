/*
 * Binds and clears the toolbar field of a ModalAppCompatActivity. The one-argument constructor
 * searches the window's decor view, and unbind nulls the field once and throws if called a second
 * time.
 */
package com.evvotor.quickshop.app;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class ModalAppCompatActivity_ViewBinding implements Unbinder {
  private ModalAppCompatActivity target;

  @UiThread
  public ModalAppCompatActivity_ViewBinding(ModalAppCompatActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ModalAppCompatActivity_ViewBinding(ModalAppCompatActivity target, View source) {
    this.target = target;

    // Throws if the layout has no view with the toolbar id or if that view is not a Toolbar.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModalAppCompatActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}

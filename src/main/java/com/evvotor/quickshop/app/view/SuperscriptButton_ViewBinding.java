/*
 * Butter Knife binding for SuperscriptButton: it assigns the image and badge views from source
 * into the target's fields, and unbind clears them.
 */
package com.evvotor.quickshop.app.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class SuperscriptButton_ViewBinding implements Unbinder {
  private SuperscriptButton target;

  @UiThread
  public SuperscriptButton_ViewBinding(SuperscriptButton target) {
    // The one-argument form looks up the children inside the button itself.
    this(target, target);
  }

  @UiThread
  public SuperscriptButton_ViewBinding(SuperscriptButton target, View source) {
    this.target = target;

    target.button = Utils.findRequiredViewAsType(source, R.id.super_script_button, "field 'button'", AppCompatImageView.class);
    target.superScript = Utils.findRequiredViewAsType(source, R.id.super_script_text, "field 'superScript'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SuperscriptButton target = this.target;
    // A second unbind fails here because target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.button = null;
    target.superScript = null;
  }
}

/*
 * Butter Knife binding for the logged-out dialog: it wires its three buttons to logIn, register
 * and notNow through debouncing click listeners, and keeps the button views so unbind can detach
 * them.
 */
package com.evvotor.quickshop.app.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class LoggedOutDialog_ViewBinding implements Unbinder {
  private LoggedOutDialog target;

  private View logInButton;
  private View registerButton;
  private View notNowButton;

  @UiThread
  public LoggedOutDialog_ViewBinding(LoggedOutDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing; the quoted text names the bound method in that
    // error.
    view = Utils.findRequiredView(source, R.id.logged_out_dialog_log_in_button, "method 'logIn'");
    logInButton = view;
    // Butter Knife's debouncing listener drops a rapid repeat click before it reaches the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.logIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.logged_out_dialog_register_button, "method 'register'");
    registerButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.register();
      }
    });
    view = Utils.findRequiredView(source, R.id.logged_out_dialog_not_now, "method 'notNow'");
    notNowButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.notNow();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // The listeners capture the constructor's target parameter rather than the field, so they must
    // be removed to release the dialog; nulling the field alone would not.
    logInButton.setOnClickListener(null);
    logInButton = null;
    registerButton.setOnClickListener(null);
    registerButton = null;
    notNowButton.setOnClickListener(null);
    notNowButton = null;
  }
}

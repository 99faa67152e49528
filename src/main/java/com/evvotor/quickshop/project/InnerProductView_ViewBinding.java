/*
 * Connects an InnerProductView to its layout. The constructor looks up each child by id, casts it
 * and stores it in the holder's fields. It also attaches a debounced click listener on the warning
 * icon that calls informationSymbolClicked. unbind reverses this once, nulling the fields and
 * removing the listener.
 */
package com.evvotor.quickshop.project;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class InnerProductView_ViewBinding implements Unbinder {
  private InnerProductView target;

  private View warningSymbolView;

  public InnerProductView_ViewBinding(final InnerProductView target, View source) {
    this.target = target;

    // The quoted description names the field in the error raised when a view is missing or has the
    // wrong type.
    target.productName = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'productName'", TextView.class);
    target.productCode = Utils.findRequiredViewAsType(source, R.id.product_code, "field 'productCode'", TextView.class);
    target.productQuantity = Utils.findRequiredViewAsType(source, R.id.product_quantity, "field 'productQuantity'", TextView.class);
    // The warning view is both a field and a click target, so it is found once and kept in
    // warningSymbolView for unbind to detach.
    View view = Utils.findRequiredView(source, R.id.warning_symbol, "field 'warning' and method 'informationSymbolClicked'");
    target.warning = Utils.castView(view, R.id.warning_symbol, "field 'warning'", ImageView.class);
    warningSymbolView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.informationSymbolClicked();
      }
    });
    target.productDescription = Utils.findRequiredViewAsType(source, R.id.product_description, "field 'productDescription'", TextView.class);
    target.productStock = Utils.findRequiredViewAsType(source, R.id.product_stock, "field 'productStock'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.stock_check_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    InnerProductView target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productName = null;
    target.productCode = null;
    target.productQuantity = null;
    target.warning = null;
    target.productDescription = null;
    target.productStock = null;
    target.progressBar = null;

    // Removing the listener drops the view's reference back to the holder.
    warningSymbolView.setOnClickListener(null);
    warningSymbolView = null;
  }
}

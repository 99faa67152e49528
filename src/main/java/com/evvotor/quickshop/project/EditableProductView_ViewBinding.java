/*
 * Connects EditableProductView to its row layout by finding each view by id, casting it to the
 * field's type and storing it in the holder's field. It also attaches listeners that forward the
 * row tap, the button taps and the quantity editor action to the holder's methods. The view
 * references kept here exist so that unbind can detach those listeners again. unbind clears every
 * view field and listener and can run only once.
 */
package com.evvotor.quickshop.project;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class EditableProductView_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which uses it to detect a second call.
   */
  private EditableProductView target;

  private View viewSource;
  private View warningSymbolView;
  private View editQuantityView;
  private View infoView;
  private View catalogueIconView;
  private View discardView;

  public EditableProductView_ViewBinding(final EditableProductView target, View source) {
    this.target = target;

    View view;
    // A missing view or one of the wrong type throws an exception whose message includes the
    // quoted field description.
    target.productView = Utils.findRequiredViewAsType(source, R.id.product_view, "field 'productView'", ViewGroup.class);
    target.productName = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'productName'", TextView.class);
    target.productCode = Utils.findRequiredViewAsType(source, R.id.product_code, "field 'productCode'", TextView.class);
    target.productQuantity = Utils.findRequiredViewAsType(source, R.id.product_quantity, "field 'productQuantity'", TextView.class);
    // The view backs both a field and a click method, so it is found once, cast into the field and
    // then given the listener.
    view = Utils.findRequiredView(source, R.id.warning_symbol, "field 'warning' and method 'informationSymbolClicked'");
    target.warning = Utils.castView(view, R.id.warning_symbol, "field 'warning'", ImageView.class);
    warningSymbolView = view;
    // The debouncing listener drops a click that follows another too closely, so a double tap
    // opens one dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.informationSymbolClicked();
      }
    });
    target.productDescription = Utils.findRequiredViewAsType(source, R.id.product_description, "field 'productDescription'", TextView.class);
    target.productStock = Utils.findRequiredViewAsType(source, R.id.product_stock, "field 'productStock'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.stock_check_progress, "field 'progressBar'", ProgressBar.class);
    target.editView = Utils.findRequiredViewAsType(source, R.id.edit_view, "field 'editView'", ViewGroup.class);
    target.editName = Utils.findRequiredViewAsType(source, R.id.edit_product_name, "field 'editName'", EditText.class);
    target.editCode = Utils.findRequiredViewAsType(source, R.id.edit_product_code, "field 'editCode'", AutoCompleteTextView.class);
    view = Utils.findRequiredView(source, R.id.edit_quantity, "field 'editQuantity' and method 'onQuantityEditorAction'");
    target.editQuantity = Utils.castView(view, R.id.edit_quantity, "field 'editQuantity'", EditText.class);
    editQuantityView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onQuantityEditorAction(p0, p1, p2);
      }
    });
    target.editDescription = Utils.findRequiredViewAsType(source, R.id.edit_description, "field 'editDescription'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info, "field 'moreInfoButton' and method 'infoClicked'");
    target.moreInfoButton = Utils.castView(view, R.id.info, "field 'moreInfoButton'", TextView.class);
    infoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.infoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.catalogue_icon, "field 'showInCatalogueButton' and method 'catalogueSymbolClicked'");
    target.showInCatalogueButton = Utils.castView(view, R.id.catalogue_icon, "field 'showInCatalogueButton'", TextView.class);
    catalogueIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.catalogueSymbolClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.discard, "field 'discardProductButton' and method 'discardProduct'");
    target.discardProductButton = Utils.castView(view, R.id.discard, "field 'discardProductButton'", TextView.class);
    discardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.discardProduct();
      }
    });
    // The root view is the row itself; tapping it calls onItemClickSwitchLayout.
    viewSource = source;
    source.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemClickSwitchLayout();
      }
    });
  }

  @Override
  public void unbind() {
    EditableProductView target = this.target;
    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The holder keeps no view references after this.
    target.productView = null;
    target.productName = null;
    target.productCode = null;
    target.productQuantity = null;
    target.warning = null;
    target.productDescription = null;
    target.productStock = null;
    target.progressBar = null;
    target.editView = null;
    target.editName = null;
    target.editCode = null;
    target.editQuantity = null;
    target.editDescription = null;
    target.moreInfoButton = null;
    target.showInCatalogueButton = null;
    target.discardProductButton = null;

    // Each listener is removed before the reference is dropped, so the views no longer call into
    // the holder.
    warningSymbolView.setOnClickListener(null);
    warningSymbolView = null;
    ((TextView) editQuantityView).setOnEditorActionListener(null);
    editQuantityView = null;
    infoView.setOnClickListener(null);
    infoView = null;
    catalogueIconView.setOnClickListener(null);
    catalogueIconView = null;
    discardView.setOnClickListener(null);
    discardView = null;
    viewSource.setOnClickListener(null);
    viewSource = null;
  }
}

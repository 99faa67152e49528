/*
 * Connects AddProductView to its layout. It finds each bound view in the source view and assigns
 * it to the holder's field. It forwards the name field's editor action, focus change and text
 * change, and the quantity field's editor action, to the holder's methods. The views and the text
 * watcher it registers are kept so unbind can detach them and null the holder's fields. Unbind
 * works once; a second call throws IllegalStateException.
 */
package com.evvotor.quickshop.project;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class AddProductView_ViewBinding implements Unbinder {
  private AddProductView target;

  /**
   * These references exist only so unbind can remove the listeners attached in the constructor.
   */
  private View productNameView;
  private TextWatcher productNameTextWatcher;
  private View productQuantityView;

  public AddProductView_ViewBinding(final AddProductView target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout; the description string names
    // the field and methods bound to it for that error.
    view = Utils.findRequiredView(source, R.id.add_product_name, "field 'productName', method 'onNameEditorAction', method 'onFocus', and method 'nameTextChanged'");
    target.productName = Utils.castView(view, R.id.add_product_name, "field 'productName'", AutoCompleteTextView.class);
    productNameView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return target.onNameEditorAction(textView, actionId, event);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.onFocus(focusedView, hasFocus);
      }
    });
    // Only afterTextChanged forwards to the holder, so nameTextChanged always sees the completed
    // edit.
    productNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        target.nameTextChanged(editable);
      }
    };
    ((TextView) view).addTextChangedListener(productNameTextWatcher);
    target.productQuantityLabel = Utils.findRequiredViewAsType(source, R.id.add_product_quantity, "field 'productQuantityLabel'", TextView.class);
    // The quantity field gets only an editor-action listener, so focus and text changes there
    // never reach onFocus or nameTextChanged.
    view = Utils.findRequiredView(source, R.id.add_product_quantity_input, "field 'productQuantity' and method 'onQuantityEditorAction'");
    target.productQuantity = Utils.castView(view, R.id.add_product_quantity_input, "field 'productQuantity'", EditText.class);
    productQuantityView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return target.onQuantityEditorAction(textView, actionId, event);
      }
    });
    target.progress = Utils.findRequiredViewAsType(source, R.id.add_product_progress, "field 'progress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    AddProductView target = this.target;
    // The target is cleared before anything else, which makes the null check the guard against a
    // second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productName = null;
    target.productQuantityLabel = null;
    target.productQuantity = null;
    target.progress = null;

    ((TextView) productNameView).setOnEditorActionListener(null);
    productNameView.setOnFocusChangeListener(null);
    ((TextView) productNameView).removeTextChangedListener(productNameTextWatcher);
    productNameTextWatcher = null;
    productNameView = null;
    ((TextView) productQuantityView).setOnEditorActionListener(null);
    productQuantityView = null;
  }
}

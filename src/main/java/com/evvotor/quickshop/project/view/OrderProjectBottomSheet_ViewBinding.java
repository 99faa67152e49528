/*
 * Ties OrderProjectBottomSheet's order button field to the view with its id under a source view,
 * and clears it on unbind.
 */
package com.evvotor.quickshop.project.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class OrderProjectBottomSheet_ViewBinding implements Unbinder {
    private OrderProjectBottomSheet target;

    @UiThread
    public OrderProjectBottomSheet_ViewBinding(OrderProjectBottomSheet target) {
        // The sheet serves as its own search root.
        this(target, target);
    }

    @UiThread
    public OrderProjectBottomSheet_ViewBinding(OrderProjectBottomSheet target, View source) {
        this.target = target;

        target.bottomSheetOrderInStoreButton = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_in_store_button, "field 'bottomSheetOrderInStoreButton'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        OrderProjectBottomSheet target = this.target;
        // The target is cleared before the field, so a repeated unbind throws rather than running
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.bottomSheetOrderInStoreButton = null;
    }
}

/*
 * Binds StoreViewHolder's name and distance fields by id under the row view, and routes clicks on
 * that view to the holder's onClick.
 */
package com.evvotor.quickshop.store;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class StoreViewHolder_ViewBinding implements Unbinder {
    private StoreViewHolder target;

    private View viewSource;

    @UiThread
    public StoreViewHolder_ViewBinding(final StoreViewHolder target, View source) {
        this.target = target;

        target.name = Utils.findRequiredViewAsType(source, R.id.store_name, "field 'name'", TextView.class);
        target.storeDistance = Utils.findRequiredViewAsType(source, R.id.store_distance, "field 'storeDistance'", TextView.class);
        // The source is kept so unbind can remove the listener installed on it.
        viewSource = source;
        // Clicks pass through DebouncingOnClickListener, which can drop a click that follows too
        // closely on the last, before reaching onClick.
        source.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick();
            }
        });
    }

    @Override public void unbind() {
        StoreViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.name = null;
        target.storeDistance = null;

        // Removing the listener stops the row view from holding the holder through the anonymous
        // class.
        viewSource.setOnClickListener(null);
        viewSource = null;
    }
}

/*
 * Shows one store row, its name and formatted distance, and reports a tap on the row to a listener
 * together with the row's model.
 */
package com.evvotor.quickshop.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.AppUtilsKt;
import com.evvotor.quickshop.app.BaseViewHolder;

public class StoreViewHolder extends BaseViewHolder<StoreModel> {
    /**
     * itemView is already set here because field initialisers run after the superclass constructor
     * returns.
     */
    private final Context context = itemView.getContext();
    private final StoreViewHolderListener listener;

    @BindView(R.id.store_name) protected TextView name;
    @BindView(R.id.store_distance) protected TextView storeDistance;

    StoreViewHolder(final LayoutInflater inflater,
                           final ViewGroup parent,
                           final StoreViewHolderListener listener) {
        super(inflater, parent, R.layout.store_view);
        this.listener = listener;
    }

    @Override
    public void fillView(StoreModel model) {
        super.fillView(model);
        name.setText(AppUtilsKt.getSpannedText(model.getName()));
        // The distance comes from getDistance, so it shows 0 unless setDistance was called on the
        // model.
        storeDistance.setText(context.getString(R.string.store_distance, AppUtilsKt.format(model.getDistance())));
    }

    /**
     * With no id, the click is tied to the whole row view, and it passes on the inherited model
     * field.
     */
    @OnClick
    public void onClick() {
        listener.showStoreDetails(model);
    }

    public interface StoreViewHolderListener {
        void showStoreDetails(final StoreModel model);
    }
}

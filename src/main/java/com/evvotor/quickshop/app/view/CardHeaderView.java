/*
 * A percent-based relative layout that adds nothing beyond its superclass constructors, plus a
 * nested holder pairing a store with a duration value.
 */
package com.evvotor.quickshop.app.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.percentlayout.widget.PercentRelativeLayout;

import com.evvotor.quickshop.store.StoreModel;

public class CardHeaderView extends PercentRelativeLayout {

    public CardHeaderView(Context context) {
        super(context);
    }

    public CardHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fields are set only in the constructor and read through getters; the walkingTime argument is
     * stored unchanged under the name seconds, with no unit conversion.
     */
    public static class NearestStore {
        private StoreModel store;
        private double seconds;

        public NearestStore(StoreModel storeModel, double walkingTime) {
            this.store = storeModel;
            this.seconds = walkingTime;
        }

        public StoreModel getStore() {
            return store;
        }

        public double getSeconds() {
            return seconds;
        }
    }
}

/*
 * Bottom bar with a single in-store order button whose enabled state and styling change together.
 * Constructors inflate the layout and bind the button through init; the two that receive XML
 * attributes then read bottomSheetEnabled, so the starting state can be set from a layout file.
 * Callers later attach a click handler and switch the state through enableBottomSheet.
 */
package com.evvotor.quickshop.project.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvotor.quickshop.R;

/**
 * A re-usable bottom sheet for ordering project lists.
 */
public class OrderProjectBottomSheet extends ConstraintLayout {
    @BindView(R.id.bottom_sheet_in_store_button) protected TextView bottomSheetOrderInStoreButton;

    /**
     * Built from code, no attributes are read, so the button keeps whatever state the inflated
     * layout gives it.
     */
    public OrderProjectBottomSheet(Context context) {
        super(context);
        init();
    }

    public OrderProjectBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        // Attributes are applied only after init, because enableBottomSheet writes to the bound
        // button.
        setAttributes(context, attrs);
    }

    public OrderProjectBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

        setAttributes(context, attrs);
    }

    private void init() {
        final LayoutInflater layoutInflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        if (layoutInflater != null) {
            layoutInflater.inflate(R.layout.order_project_bottom_sheet_layout, this);
            ButterKnife.bind(this);
        }
    }

    private void setAttributes(final Context context, final AttributeSet attributeSet) {
        final TypedArray attrs = context.getTheme()
                .obtainStyledAttributes(attributeSet, R.styleable.OrderProjectBottomSheet,
                        0, 0);

        // whether the bottom sheet starts enabled
        if (attrs.hasValue(R.styleable.OrderProjectBottomSheet_bottomSheetEnabled)) {
            // When the attribute is absent enableBottomSheet is not called at all, so the false
            // default here is never what gets applied.
            enableBottomSheet(attrs.getBoolean(R.styleable.OrderProjectBottomSheet_bottomSheetEnabled, false));
        }

        // The TypedArray is recycled once read, after the optional call above has used it.
        attrs.recycle();
    }

    public void setOrderInStoreOnClickListener(final View.OnClickListener onClickListener) {
        bottomSheetOrderInStoreButton.setOnClickListener(onClickListener);
    }

    public void enableBottomSheet(final boolean enableBottomSheet) {
        final Context context = getContext();
        // setEnabled alone controls whether clicks are accepted; the colour and background below
        // only change the look and are switched in the same call so the two stay in step.
        bottomSheetOrderInStoreButton.setEnabled(enableBottomSheet);

        if (enableBottomSheet) {
            bottomSheetOrderInStoreButton.setTextColor(ContextCompat.getColor(context, R.color.primary));
            bottomSheetOrderInStoreButton.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_green_sml));
        } else {
            bottomSheetOrderInStoreButton.setTextColor(ContextCompat.getColor(context, R.color.accent_secondary_trans));
            bottomSheetOrderInStoreButton.setBackground(ContextCompat.getDrawable(context, R.drawable.evvotor_button_faded));
        }
    }
}

/*
 * Bottom bar with a left and a right button, each a FrameLayout with a text label, whose look
 * follows a count of selected items. Every constructor funnels into init, which inflates the
 * layout into this LinearLayout and then binds the four views. updateCount writes to those bound
 * fields directly, so it relies on init having bound them.
 */
package com.evvotor.quickshop.project.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvotor.quickshop.R;

public class ManageListsBottomSheet extends LinearLayout {
    /**
     * These four fields are set by ButterKnife.bind in init, and stay null if no inflater was
     * available.
     */
    @BindView(R.id.bottom_sheet_button_left_text) protected TextView bottomSheetLeftText;
    @BindView(R.id.bottom_sheet_button_right_text) protected TextView bottomSheetRightText;
    @BindView(R.id.bottom_sheet_button_left) protected FrameLayout bottomSheetLeftButton;
    @BindView(R.id.bottom_sheet_button_right) protected FrameLayout bottomSheetRightButton;

    public ManageListsBottomSheet(Context context) {
        super(context);
        init();
    }

    public ManageListsBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ManageListsBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public ManageListsBottomSheet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        final LayoutInflater layoutInflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Binding comes after inflation because the bound views live in the inflated layout;
        // without an inflater both steps are skipped.
        if (layoutInflater != null) {
            layoutInflater.inflate(R.layout.manage_lists_bottom_sheet_layout, this);
            ButterKnife.bind(this);
        }
    }

    public void updateCount(final int count) {
        final Context context = getContext();

        // Above one, for example three, only the left label switches to the merge text; colours
        // and backgrounds stay as a previous call set them.
        if (count > 1) {
            bottomSheetLeftText.setText(context.getString(R.string.project_list_merge_action));
        } else if (count > 0) {
            bottomSheetLeftText.setTextColor(ContextCompat.getColor(context, R.color.primary));
            bottomSheetRightText.setTextColor(ContextCompat.getColor(context, R.color.primary));
            bottomSheetLeftText.setText(context.getString(R.string.project_list_copy_action));
            bottomSheetLeftButton.setBackground(ContextCompat.getDrawable(context, R.drawable.evvotor_button));
            bottomSheetRightButton.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_red));
        } else {
            bottomSheetLeftText.setText(context.getString(R.string.project_list_copy_action));
            bottomSheetLeftText.setTextColor(ContextCompat.getColor(context, R.color.accent_secondary_trans));
            bottomSheetRightText.setTextColor(ContextCompat.getColor(context, R.color.accent_secondary_trans));
            bottomSheetLeftButton.setBackground(ContextCompat.getDrawable(context, R.drawable.evvotor_button_faded));
            bottomSheetRightButton.setBackground(ContextCompat.getDrawable(context, R.drawable.evvotor_button_faded));
        }
    }
}

/*
 * Connects ManageListsBottomSheet's four view fields to views found by id under a source view, and
 * later disconnects them. The binding keeps the target so unbind can null each field, and clearing
 * the target first makes a second unbind throw instead of running twice.
 */
package com.evvotor.quickshop.project.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvotor.quickshop.R;

public class ManageListsBottomSheet_ViewBinding implements Unbinder {
    private ManageListsBottomSheet target;

    @UiThread
    public ManageListsBottomSheet_ViewBinding(ManageListsBottomSheet target) {
        // With one argument the sheet is its own root, so ids are looked up among its inflated
        // children.
        this(target, target);
    }

    @UiThread
    public ManageListsBottomSheet_ViewBinding(ManageListsBottomSheet target, View source) {
        this.target = target;

        // Each lookup fails with an exception if the id is absent or the view is not of the stated
        // class; the quoted field name is used in that message.
        target.bottomSheetLeftButton = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_button_left, "field 'bottomSheetLeftButton'", FrameLayout.class);
        target.bottomSheetLeftText = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_button_left_text, "field 'bottomSheetLeftText'", TextView.class);
        target.bottomSheetRightButton = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_button_right, "field 'bottomSheetRightButton'", FrameLayout.class);
        target.bottomSheetRightText = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_button_right_text, "field 'bottomSheetRightText'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ManageListsBottomSheet target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.bottomSheetLeftButton = null;
        target.bottomSheetLeftText = null;
        target.bottomSheetRightButton = null;
        target.bottomSheetRightText = null;
    }
}

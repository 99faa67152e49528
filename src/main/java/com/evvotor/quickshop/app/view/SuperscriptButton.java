/*
 * A compound view: an image button with a small count badge, built by inflating its layout into
 * itself and binding both children. The drawable and count can come from XML attributes or from
 * the public setters. Counts above 999 show as 999, and counts of zero or below hide the badge.
 */
package com.evvotor.quickshop.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvotor.quickshop.R;

public class SuperscriptButton extends ConstraintLayout {

    @BindView(R.id.super_script_button)
    protected AppCompatImageView button;
    @BindView(R.id.super_script_text)
    protected TextView superScript;

    public SuperscriptButton(Context context) {
        super(context);
        // Only init runs here, so no XML attributes are applied.
        init();
    }

    public SuperscriptButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
        setAttributes(context, attrs);
    }

    public SuperscriptButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
        setAttributes(context, attrs);
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.superscript_button, this);
            // Binds against this view, which is now the parent of the inflated children.
            ButterKnife.bind(this);
        }
    }

    /**
     * Reads the background drawable resource and the count. init must run first so the bound
     * views exist.
     */
    private void setAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SuperscriptButton, 0, 0);

        if (attributes.hasValue(R.styleable.SuperscriptButton_superscriptButtonDrawable)) {
            // The 0 fallback is then ignored by setBackgroundDrawable.
            setBackgroundDrawable(attributes.getResourceId(R.styleable.SuperscriptButton_superscriptButtonDrawable, 0));
        }

        if (attributes.hasValue(R.styleable.SuperscriptButton_superscriptCount)) {
            setSuperscriptCount(attributes.getInteger(R.styleable.SuperscriptButton_superscriptCount, 0));
        }

        attributes.recycle();
    }

    public void setBackgroundDrawable(int backgroundDrawable) {
        // A resource id of 0 is skipped, so callers may pass 0 to leave the current image
        // unchanged.
        if (backgroundDrawable != 0)
            button.setImageResource(backgroundDrawable);
    }

    public void setSuperscriptCount(int count) {
        // Examples: 5 shows "5", 1500 shows "999", and 0 or -3 hide the badge. INVISIBLE keeps the
        // badge's layout space.
        if (count > 0 && count <= 999) {
            superScript.setText(String.valueOf(count));
            superScript.setVisibility(VISIBLE);
        } else if (count > 999) {
            superScript.setText(String.valueOf(999));
            superScript.setVisibility(VISIBLE);
        } else {
            superScript.setVisibility(INVISIBLE);
        }
    }
}

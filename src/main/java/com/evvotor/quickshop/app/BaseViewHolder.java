/*
 * Base RecyclerView holder that inflates or wraps an item view, binds its annotated fields with
 * ButterKnife, and keeps the item and selection flag handed to fillView for subclasses to read
 * when drawing.
 */
package com.evvotor.quickshop.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

public abstract class BaseViewHolder<V> extends RecyclerView.ViewHolder {

    protected V model;
    protected boolean selected;

    public BaseViewHolder(LayoutInflater inflater, ViewGroup parent, int id) {
        // Inflating with attachToRoot false leaves attaching the view to the parent to
        // RecyclerView.
        super(inflater.inflate(id, parent, false));
        ButterKnife.bind(this, itemView);
    }

    public BaseViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    public void fillView(V item) {
        this.model = item;
    }

    public void fillView(V item, boolean selected) {
        this.model = item;
        this.selected = selected;
    }

}

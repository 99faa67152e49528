/*
 * Shows a project's products as editable rows, followed by one add-product row at position
 * listItems.size() and a blank spacer for any later position. One selected position is tracked.
 * Rebinding the selected row can focus and click it after layout to bring up the keyboard, and a
 * new project opens its add row once. Bound editable and add rows are registered on the app event
 * bus and unregistered when recycled.
 */
package com.evvotor.quickshop.project;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvotor.quickshop.app.BaseViewHolder;
import com.evvotor.quickshop.product.db.ProductItem;

import org.greenrobot.eventbus.EventBus;

public class ProductListAdapter extends BaseAdapter<ProductItem> {
    private static final int EDITABLE_PRODUCT_VIEW = 0;
    private static final int ADD_PRODUCT_VIEW = 1;
    private static final int EMPTY_BOTTOM_VIEW = 2;

    private final EditableProductView.EditLayoutListener editLayoutListener;
    private final int projectId;
    private final AddProductView.AddLayoutListener addLayoutListener;
    /**
     * NO_POSITION means no row is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * One-shot flag, cleared the first time the add row is bound.
     */
    private boolean newProject;
    /**
     * One-shot flag, set by setSelectedPositionAndRefresh and cleared by the next bind of the
     * selected row.
     */
    private boolean showKeyboardAfterLayoutOfSelected = false;

    public ProductListAdapter(Context context, int projectId, boolean isNewProject,
                              EditableProductView.EditLayoutListener editLayoutListener,
                              AddProductView.AddLayoutListener addLayoutListener) {
        super(context);

        this.newProject = isNewProject;
        this.editLayoutListener = editLayoutListener;
        this.addLayoutListener = addLayoutListener;
        this.projectId = projectId;
    }

    /**
     * Does not refresh; the caller must notify the adapter itself.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void incrementSelectedPosition() {
        // Also does not refresh, so the caller must notify after shifting the selection.
        ++this.selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPositionAndRefresh(int selectedPosition) {
        setSelectedPositionAndRefresh(selectedPosition, false);
    }

    public void setSelectedPositionAndRefresh(int selectedPosition, boolean showKeyboardOnRefresh){
        this.selectedPosition = selectedPosition;
        this.showKeyboardAfterLayoutOfSelected = showKeyboardOnRefresh;
        // A full refresh rebinds both the old and the new selected rows.
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == EDITABLE_PRODUCT_VIEW)
            return new EditableProductView(layoutInflater, parent, editLayoutListener);
        // Any type other than the two row types gets the spacer.
        if (viewType == ADD_PRODUCT_VIEW)
            return new AddProductView(layoutInflater, parent, addLayoutListener);
        else
            return new EmptyViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == EDITABLE_PRODUCT_VIEW) {

            ProductItem product = listItems.get(position);

            EditableProductView editableProductView = (EditableProductView) holder;
            editableProductView.fillView(product, position == selectedPosition);
            // The flag is cleared before posting so later binds don't repeat it; the 100 ms delay
            // lets the row lay out before focus and click.
            if (showKeyboardAfterLayoutOfSelected && position == selectedPosition){
                showKeyboardAfterLayoutOfSelected = false;
                new Handler().postDelayed(() -> {
                    editableProductView.itemView.requestFocus();
                    editableProductView.itemView.performClick();
                }, 100);
            }
        } else if (getItemViewType(position) == ADD_PRODUCT_VIEW) {

            AddProductView addProductView = (AddProductView) holder;
            addProductView.fillView(projectId, position == selectedPosition);
            // The add row is told the cap is reached once there are 50 products.
            addProductView.setItemCapReached(listItems.size() >= 50);

            // Posted so focus and click run after the current bind; newProject takes priority over
            // the keyboard flag.
            new Handler().post(() -> {
                if (newProject) {
                    newProject = false;
                    addProductView.itemView.requestFocus();
                    addProductView.itemView.performClick();
                } else {
                    if (showKeyboardAfterLayoutOfSelected && position == selectedPosition) {
                        showKeyboardAfterLayoutOfSelected = false;
                        addProductView.itemView.requestFocus();
                        addProductView.itemView.performClick();
                    }
                }
            });
        } else {
            // The spacer returns here, so it is never registered on the event bus.
            return;
        }

        //Manually register event bus
        EventBus eventBus = getApp().getEventBus();
        // Checked first because a rebound holder may already be registered.
        if (!eventBus.isRegistered(holder)) {
            eventBus.register(holder);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Example: with 3 products, positions 0 to 2 are editable, 3 is the add row, and 4 or more
        // are spacers.
        if(position == listItems.size()){
            viewType = ADD_PRODUCT_VIEW;
        }
        else if(position > listItems.size()) {
            viewType = EMPTY_BOTTOM_VIEW;
        }
        else{
            viewType = EDITABLE_PRODUCT_VIEW;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        // One more than the base count, for the add row.
        return super.getItemCount() + 1;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        //Manually unregister event bus
        EventBus eventBus = getApp().getEventBus();
        // Mirrors the registration in onBindViewHolder; spacers never registered, so they skip
        // this.
        if (eventBus.isRegistered(holder)) {
            eventBus.unregister(holder);
        }
        Log.e("ProductAdapter", "onViewRecycled");
    }

    /**
     * A {@link BaseViewHolder} to display as the final item in a {@link ProductListAdapter} so there is extra space to scroll to the bottom of the list.
     */
    private static class EmptyViewHolder extends BaseViewHolder {
        private EmptyViewHolder(Context context) {
            super(new View(context));
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            // Example: a 1920 px tall display gives a 960 px spacer.
            int height = context.getResources().getDisplayMetrics().heightPixels;
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height / 2);
            }
            // Applied in both branches, so existing layout params also get the half-screen height.
            lp.height = height / 2;
            itemView.setLayoutParams(lp);
        }
    }
}

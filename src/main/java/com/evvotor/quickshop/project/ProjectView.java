/*
 * Binds one project row in a list from a ProjectModel: the title, product count, date,
 * missing-info note, selection image and whether the row is expanded. An expanded row shows a
 * nested product list built by InnerProductAdapter, and its minimum height comes from
 * setExpandedHeight, so that should be set before fillView. In managing mode a tap toggles
 * selection with a fade of the tick image; otherwise taps and long taps go to the
 * ProjectViewListener. Taps on nested product rows also go to this holder's onClick.
 */
package com.evvotor.quickshop.project;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnLongClick;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.BaseViewHolder;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.project.view.LineBreakItemDecoration;

public class ProjectView extends BaseViewHolder<ProjectModel> implements View.OnClickListener {
    @BindView(R.id.common_list_item_subtitle)
    protected TextView itemSubtitle;
    @BindView(R.id.main_list_item_title)
    protected TextView itemTitle;
    @BindView(R.id.missing_info)
    protected TextView missingInfo;
    @BindView(R.id.common_list_item_multiselect_image)
    protected ImageView isSelectedImage;
    @BindView(R.id.recycler_view)
    protected RecyclerView productRecyclerView;
    @BindView(R.id.date)
    protected TextView dateCreated;

    private final ProjectViewListener listener;
    /**
     * True while rows are in multi-select mode; only setManaging changes it, and both click
     * handlers read it.
     */
    private boolean managing;
    private final Context context;
    /**
     * Stays 0 until setExpandedHeight is called, and in that case an expanded row has no minimum
     * height.
     */
    private int expandedHeight;

    public ProjectView(LayoutInflater layoutInflater, ViewGroup parent, ProjectViewListener listener) {
        super(layoutInflater, parent, R.layout.project_view);
        itemView.setOnClickListener(this);
        context = itemView.getContext();
        this.listener = listener;
    }

    @Override
    public void fillView(ProjectModel projectModel, boolean selected) {
        super.fillView(projectModel, selected);
        // A project whose name is null or empty shows a hint string in the accent colour instead
        // of a blank title.
        if (TextUtils.isEmpty(projectModel.getName())) {
            itemTitle.setTextColor(ContextCompat.getColor(context, R.color.accent_text));
            itemTitle.setText(context.getString(R.string.list_title_hint));
        } else {
            itemTitle.setText(projectModel.getName());
            itemTitle.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
        }
        // The count is passed twice, once to pick the plural form and once as the format argument,
        // so 1 gives the singular text and 3 gives the plural text containing 3.
        itemSubtitle.setText(context.getResources().getQuantityString(R.plurals.product_list_size, projectModel.getTotalProductQuantity(), projectModel.getTotalProductQuantity()));
        dateCreated.setText(projectModel.getDateCreated());

        if (projectModel.isShouldDisplayMissingInfo()) {
            missingInfo.setVisibility(View.VISIBLE);
            missingInfo.setText(context.getString(R.string.missing_info_size, projectModel.getMissingInfoCount()));
        } else {
            // INVISIBLE keeps the note's space, so rows with and without the note keep the same
            // layout.
            missingInfo.setVisibility(View.INVISIBLE);
        }
        setSelected(selected);
        // Runs on every bind, so a reused holder gets its expansion, recyclability and nested list
        // reset to this project.
        setProductsExpanded(projectModel.isProductListExpanded());
    }

    public void setExpandedHeight(int height) {
        expandedHeight = height;
    }

    /**
     * Builds a fresh adapter on every call and fills it from the bound model's products.
     */
    private void setUpRecyclerView() {
        BaseAdapter<ProductItem> adapter = new InnerProductAdapter(context);
        productRecyclerView.setHasFixedSize(true);
        // Rebinding an expanded row runs this again; one divider decoration is enough.
        if (productRecyclerView.getItemDecorationCount() == 0) {
            productRecyclerView.addItemDecoration(new LineBreakItemDecoration(context, R.drawable.line_break_dark));
        }
        productRecyclerView.setAdapter(adapter);
        adapter.setItems(model.getProducts());
    }

    private void setProductsExpanded(boolean expanded) {
        // Expanded rows are kept out of the recycle pool so their inner product list is not reused
        // for another project. The calls nest, so one is made only when the state changes.
        if (isRecyclable() == expanded) {
            setIsRecyclable(!expanded);
        }
        if (expanded) {
            itemView.setMinimumHeight(expandedHeight);
            productRecyclerView.setVisibility(View.VISIBLE);
            setUpRecyclerView();
        } else {
            itemView.setMinimumHeight(0);
            productRecyclerView.setVisibility(View.GONE);
        }
        itemView.requestLayout();
    }

    /**
     * The visibility swap runs only when the mode actually changes, so repeated calls with the
     * same value leave the views alone.
     */
    public void setManaging(boolean managing) {
        if (this.managing != managing) {
            if (managing) {
                dateCreated.setVisibility(View.INVISIBLE);
                isSelectedImage.setVisibility(View.VISIBLE);
            } else {
                isSelectedImage.setVisibility(View.INVISIBLE);
                dateCreated.setVisibility(View.VISIBLE);
            }
        }
        this.managing = managing;
    }

    private void setSelected(boolean isSelected) {
        isSelectedImage.setBackground(ContextCompat.getDrawable(context, isSelected ? R.drawable.selection_ticked : R.drawable.selection_ellipse));
    }

    @Override
    public void onClick(View view) {
        // A tap flips the holder's selected flag and reports the new value; the fade runs from 0
        // to 1 when selecting and from 1 to 0 when deselecting.
        if (managing) {
            selected = !selected;
            listener.projectToggled(model, selected);
            animateImageViewAlpha(isSelectedImage, selected ? 0 : 1, selected ? 1 : 0);
        } else {
            listener.projectClicked(model.getId());
        }
    }

    @OnLongClick
    public boolean onLongClick() {
        if (!managing) {
            listener.projectLongClicked(model);
        }
        // The long tap is consumed only outside managing mode; in managing mode the method returns
        // false without notifying the listener.
        return !managing;
    }

    /**
     * Fades the image over 400 ms on an accelerating curve. The tick is set at the start in both
     * directions, so when deselecting, the tick is what fades out. At the end of a fade-out the
     * ellipse is restored. The image then shows at full opacity again, because the animation's
     * effect does not last past its end.
     */
    private void animateImageViewAlpha(ImageView view, int from, int to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(400);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isSelectedImage.setBackground(ContextCompat.getDrawable(context, R.drawable.selection_ticked));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fading out: restore the unselected background once hidden
                if (from > to) {
                    isSelectedImage.setBackground(ContextCompat.getDrawable(context, R.drawable.selection_ellipse));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(animation);
    }

    /**
     * Non-static, so it can hand ProjectView.this to each nested row as its click listener.
     */
    class InnerProductAdapter extends BaseAdapter<ProductItem> {

        InnerProductAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new InnerProductView(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates InnerProductView holders.
            ProductItem item = listItems.get(position);
            InnerProductView productView = (InnerProductView) holder;
            productView.fillView(item);
            productView.itemView.setOnClickListener(ProjectView.this);
        }
    }

    /**
     * A plain tap passes only the id, a managing-mode tap passes the model and its new selection
     * state, and a long tap outside managing mode passes the model.
     */
    public interface ProjectViewListener {
        void projectClicked(int projectId);

        void projectToggled(ProjectModel project, boolean selected);

        void projectLongClicked(ProjectModel project);
    }
}

/*
 * A navigation drawer view that inflates its own layout, binds its header frame and list, and
 * shows a fixed five-row menu through an inner adapter with divider decoration. An optional header
 * layout from the XML attributes is inflated into the header frame after init has bound it.
 * setLocked passes a lock flag down to the adapter, which rebinds lockable rows. A row click hands
 * that row's enum constant to the listener set by setNavigationItemSelectedListener. Badge counts
 * are stored on the enum constants, so every drawer instance shares them for the life of the
 * process.
 */
package com.evvotor.quickshop.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvotor.quickshop.R;

import java.util.ArrayList;
import java.util.List;

public class CustomNavigationDrawer extends LinearLayoutCompat {

    @BindView(R.id.navigation_header)
    protected FrameLayout header;
    @BindView(R.id.navigation_recycler)
    protected RecyclerView recyclerView;

    /**
     * Stays null if the inflater service is unavailable, because init creates it only after
     * inflating.
     */
    private MenuAdapter menuAdapter;
    private final Context context;
    private OnNavigationItemSelectedListener listener;
    /**
     * Defaults to false while the adapter's own flag defaults to true; the two agree only after
     * setLocked has been called.
     */
    private boolean locked;
    private View headerView;

    public CustomNavigationDrawer(Context context) {
        super(context);
        this.context = context;
        // Only init runs here, so no header attribute is read and getHeaderView returns null.
        init();
    }

    public CustomNavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // init must run first: inflateHeaderView inflates into header, which is only bound inside
        // init.
        init();
        setAttributes(context, attrs);
    }

    public CustomNavigationDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        init();
        setAttributes(context, attrs);
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // With root this, the layout's views are attached as children of the drawer, and the
            // returned view is the drawer itself.
            View view = inflater.inflate(R.layout.custom_navigation_drawer, this);
            ButterKnife.bind(this, view);
            menuAdapter = new MenuAdapter();
            recyclerView.setAdapter(menuAdapter);
            recyclerView.addItemDecoration(new LineBreak(context));
        }
    }

    private void setAttributes(Context context, AttributeSet attrs) {
        // Reads only the attributes given in XML; no default style attribute or default style
        // resource is applied.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomNavigationDrawer, 0, 0);
        // The header attribute is a layout resource for the header.
        if (attributes.hasValue(R.styleable.CustomNavigationDrawer_drawerHeaderLayout)) {
            headerView = inflateHeaderView(attributes.getResourceId(R.styleable.CustomNavigationDrawer_drawerHeaderLayout, 0));
        }
        // The TypedArray goes back to the pool here and must not be read afterwards.
        attributes.recycle();
    }

    private View inflateHeaderView(int headerResource) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because a root is passed, the layout is attached to header and inflate returns header
        // itself, so headerView ends up holding the frame, not the inflated layout's root.
        return inflater == null ? null : inflater.inflate(headerResource, header);
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setLocked(boolean locked) {
        // The assignment expression stores the flag on the drawer and passes the same value to the
        // adapter in one step.
        menuAdapter.setLocked(this.locked = locked);
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * The given context itself must implement OnNavigationItemSelectedListener; otherwise the cast
     * fails and is rethrown with this view's toString in the message. onClick calls the listener
     * without a null check, so this must be called before any row is clicked.
     */
    public void setNavigationItemSelectedListener(Context context) {
        try {
            listener = (OnNavigationItemSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(toString() + " must implement MainNavigationInterface");
        }
    }

    class MenuAdapter extends RecyclerView.Adapter<DrawerItemViewHolder> {

        /**
         * Starts true, so any lockable row renders locked until setLocked(false) is called.
         */
        private boolean locked = true;
        /**
         * A double-brace anonymous list with five entries; the Collection and Maintenance
         * constants are not included, so they never appear as rows.
         */
        private final List<EvvotorMenuItem> menuItems = new ArrayList<EvvotorMenuItem>() {{
            add(EvvotorMenuItem.Home);
            add(EvvotorMenuItem.ShoppingLists);
            add(EvvotorMenuItem.Catalogues);
            add(EvvotorMenuItem.FAQs);
            add(EvvotorMenuItem.TnC);
        }};

        void setLocked(boolean locked) {
            this.locked = locked;
            // Only lockable rows are refreshed; indexOf finds each row's position because the list
            // holds no duplicates. Every constant is declared with lockable false, so this loop
            // currently refreshes no rows.
            for (EvvotorMenuItem menuItem : menuItems) {
                if (menuItem.isLockable())
                    notifyItemChanged(menuItems.indexOf(menuItem));
            }
        }

        @NonNull
        @Override
        public DrawerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            return new DrawerItemViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull DrawerItemViewHolder holder, int position) {
            // Passes the adapter's lock flag, not the drawer's field.
            holder.fillView(menuItems.get(position), locked);
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }
    }

    protected class DrawerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.navigation_drawer_item_icon)
        protected SuperscriptButton icon;
        @BindView(R.id.navigation_drawer_item_title)
        protected TextView title;
        @BindView(R.id.navigation_drawer_item_action_icon)
        protected ImageView actionIcon;
        private EvvotorMenuItem menuItem;

        DrawerItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.custom_navigation_drawer_item, parent, false));

            // Binds the three row views through the generated holder binding class.
            ButterKnife.bind(this, itemView);

            // The whole row is the click target, not just the icon.
            itemView.setOnClickListener(this);
        }

        void fillView(EvvotorMenuItem menuItem, boolean locked) {
            // Kept for onClick and setCount, which both act on the row's current item.
            this.menuItem = menuItem;

            int topmargin = 0;
            int drawable = menuItem.getDrawable();
            title.setText(menuItem.getTitle());
            // The lock test comes first, so a locked lockable item takes this branch even when it
            // has no icon. In that case setBackgroundDrawable(0) is ignored by SuperscriptButton.
            if (menuItem.isLockable() && locked) {            //If menuItem is Locked
                icon.setVisibility(View.VISIBLE);
                icon.setBackgroundDrawable(drawable);
                // A locked row's icon is dimmed to 30% opacity; the normal branch restores it to
                // 1.
                icon.setAlpha(.3f);
                actionIcon.setVisibility(View.VISIBLE);
                title.setTextColor(ContextCompat.getColor(context, R.color.accent_light_text));
                // This also writes 0 into the enum constant, so the stored count is lost while the
                // item is locked.
                setCount(0);
            } else if (drawable == 0) {                          //If menu item is secondary i.e has no Icon, only title
                icon.setVisibility(GONE);
                title.setTextColor(ContextCompat.getColor(context, R.color.primary_light_text));

                // The dimension is read in pixels and truncated to int, then applied below as top
                // padding on the title.
                topmargin = (int) getResources().getDimension(R.dimen.main_menu_secondary_item_top_margin);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setBackgroundDrawable(drawable);
                icon.setAlpha(1f);
                setCount(menuItem.getCount());
                title.setTextColor(ContextCompat.getColor(context, R.color.primary));
                actionIcon.setVisibility(View.INVISIBLE);
            }
            // Reset on every bind so that a recycled row does not keep a secondary row's top
            // offset (0 in the other branches).
            title.setPadding(0, topmargin, 0, 0);
        }

        /**
         * Writes to the shared enum constant as well as the badge, so the count survives rebinding
         * and is visible to every drawer.
         */
        public void setCount(int count) {
            menuItem.setCount(count);
            icon.setSuperscriptCount(count);
        }

        @Override
        public void onClick(View view) {
            listener.onNavigationItemSelected(menuItem);
        }
    }

    /**
     * A drawable of 0 marks a text-only secondary row; title is a string resource id.
     */
    public enum EvvotorMenuItem {
        Home(R.drawable.icon_menu_home, R.string.navigation_home, false),
        ShoppingLists(R.drawable.icon_menu_shopping_list, R.string.navigation_shopping_lists, false),
        Catalogues(R.drawable.icon_menu_catalogues, R.string.navigation_catalogues, false),
        FAQs(0, R.string.navigation_faq, false),
        TnC(0, R.string.navigation_tnc, false),
        Collection(0, R.string.navigation_order_in_store, false),
        Maintenance(0, R.string.navigation_maintenance, false);

        final int drawable;
        final int title;
        private final boolean lockable;
        /**
         * Mutable state on an enum constant, so it is process-wide and shared by every drawer
         * using that item.
         */
        private int count = 0;

        EvvotorMenuItem(int drawable, int title, boolean lockable) {
            this.drawable = drawable;
            this.title = title;
            this.lockable = lockable;
        }

        public int getDrawable() {
            return drawable;
        }

        public int getTitle() {
            return title;
        }

        public boolean isLockable() {
            return lockable;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    public interface OnNavigationItemSelectedListener {
        void onNavigationItemSelected(EvvotorMenuItem evvotorMenuItem);
    }

    /**
     * Draws a full-width divider above two selected rows, using the line_break drawable.
     */
    class LineBreak extends RecyclerView.ItemDecoration {
        private final Drawable divider;

        LineBreak(Context context) {
            divider = ContextCompat.getDrawable(context, R.drawable.line_break);
        }

        @Override public void onDraw(Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            final int left = 0;
            final int right = parent.getWidth();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View view = parent.getChildAt(i);

                // Can be NO_POSITION (-1) while rows animate, which matches neither test below.
                // With the five menu rows, getItemCount() - 2 is 3, so dividers go above Home
                // (position 0) and FAQs (position 3).
                int position = parent.getChildAdapterPosition(view);
                // Only the row at adapter position 0 gets a divider, plus the second-to-last item.
                if (position != 0 && position != state.getItemCount() - 2) continue;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                // The divider starts halfway into the row's top margin; for example, top 100 and
                // margin 16 give 92, and the bottom is 92 plus the drawable's intrinsic height.
                int top = view.getTop() - params.topMargin / 2;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);

                divider.draw(c);
            }
        }
    }

}

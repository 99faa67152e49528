/*
 * Shows a catalogue's table of contents as a list that tabs switch between categories and
 * sections, and returns the page the user picks to the caller as a result. onCreate sets up the
 * list, fast scroller and tabs, then queues a background job. The job's Success or Failure event
 * reaches the main thread over the app's event bus and fills the shared fields catalogue,
 * categories, sections and sectionScrollerSections. One adapter serves both tabs and reads the
 * selected tab on every call, so a tab change rebinds all rows. The chosen tab and the last
 * clicked row are kept in shared preferences per catalogue id and restored once the contents
 * arrive.
 */
package com.evvotor.quickshop.catalogue.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.SFScreenType;
import com.evvotor.quickshop.app.base.BaseActivity;
import com.evvotor.quickshop.app.base.BaseApp;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueCategory;
import com.evvotor.quickshop.catalogue.db.CatalogueSection;
import com.evvotor.quickshop.catalogue.db.CatalogueSectionPage;
import com.evvotor.quickshop.catalogue.pdf.jobs.LoadCatalogueContentsJob;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A viewer for the contents of a catalogue. Catalogue contents
 * can be displayed by categories, or by sections.
 *
 */
public class CatalogueContentsActivity extends BaseActivity {

    /**
     * Key of the int extra that names the catalogue to load; onCreate finishes the activity when
     * the extra is absent.
     */
    private static final String EXTRA_CATALOGUE_ID = "CatalogueContentsFragment.CatalogueId";
    /**
     * Result action and the URI prefix that setPageAndFinish appends the page number to;
     * getPageFromData parses the number back.
     */
    private static final String ACTION_PAGE = "CatalogueContentsActivity.Page";
    private static final String ACTION_PAGE_URI = "quickshop://page/";

    /**
     * Positions of the two tabs as laid out, which are also the values stored under KEY_TAB. After
     * a tab is removed, positions refer to the tabs that remain.
     */
    private static final int TAB_CATEGORY = 0;
    private static final int TAB_SECTIONS = 1;

    /**
     * getKey appends the catalogue id to both keys, so each catalogue keeps its own tab and row,
     * e.g. "tab42" and "index42" for catalogue 42.
     */
    private static final String PREFERENCES = "CatalogueContentsPreferences";
    private static final String KEY_TAB = "tab";
    private static final String KEY_INDEX = "index";

    /**
     * Builds the launch intent; callers read the chosen page from the returned result with
     * getPageFromData.
     */
    public static Intent intentForCatalogue(Context context, int catalogueId) {

        Intent intent = new Intent(context, CatalogueContentsActivity.class);
        intent.putExtra(EXTRA_CATALOGUE_ID, catalogueId);
        return intent;
    }

    public static int getPageFromData(Intent data) {

        int pageIndex = 0;

        Uri uri = data.getData();
        if (uri != null) {
            String pageString = uri.getLastPathSegment();
            try {
                pageIndex = Integer.parseInt(pageString);
            } catch (NumberFormatException exc) {
                // unexpected
            }
        }

        return pageIndex;
    }

    @BindView(R.id.toolbar)
    protected Toolbar toolbar;

    @BindView(R.id.catalogue_contents_tabs)
    protected TabLayout tabLayout;

    @BindView(R.id.catalogue_contents_progress)
    protected ProgressBar progressBar;

    @BindView(R.id.catalogue_contents_list)
    protected RecyclerView recyclerView;

    /**
     * The fast scroller and its floating title indicator are shown only on the sections tab; see
     * showCategories and showSections.
     */
    @BindView(R.id.catalogue_contents_fast_scroller)
    protected SectionTitleFastScroller recyclerViewFastScroller;

    @BindView(R.id.catalogue_contents_fast_scroller_title_indicator)
    protected SectionTitleIndicator recyclerViewSectionTitleIndicator;

    /**
     * Tab titles from resources; showSelectedTabView matches a tab's text against them to decide
     * which view the tab stands for.
     */
    private String tabItemCategories;
    private String tabItemSections;

    /**
     * Filled only by the Success event. Until then they are null and the adapter reports no rows.
     */
    private Catalogue catalogue;
    private CatalogueCategory[] categories;
    private List<SectionAndOrPage> sections;
    private String[] sectionScrollerSections;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.catalogue_contents_activity);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        setHomeAsUpEnabled();
        setTitle("");

        int catalogueId = 0;

        // The result stays cancelled unless a row click sets RESULT_OK with a page.
        setResult(RESULT_CANCELED);
        {
            Intent intent = getIntent();
            // finish() only requests the close, so the rest of onCreate still runs, with
            // catalogueId 0.
            if (
                intent == null
                || !intent.hasExtra(EXTRA_CATALOGUE_ID)
            ) {
                finish();
            }
            else {
                catalogueId = intent.getIntExtra(EXTRA_CATALOGUE_ID, -1);
            }
        }

        // A transparent divider that only adds spacing between rows; see createItemDecoration.
        recyclerView.addItemDecoration(createItemDecoration());

        // Init the fast scroller
        recyclerViewFastScroller.setRecyclerView(recyclerView);
        // The scroller is given both the list and a scroll listener of its own on that list.
        recyclerView.addOnScrollListener(recyclerViewFastScroller.getOnScrollListener());

        recyclerViewFastScroller.setSectionIndicator(recyclerViewSectionTitleIndicator);
        // One adapter serves both tabs; it checks the selected tab on every call instead of being
        // replaced.
        recyclerView.setAdapter(new ContentsAdapter());

        // Fade the section title in/out when scrolling starts/stops
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any non-idle state, dragging or settling, shows the title; only the idle state
                // hides it.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerViewSectionTitleIndicator.animateAlpha(1);
                }
                else {
                    recyclerViewSectionTitleIndicator.animateAlpha(0);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Keeps the scroller handle in step with the list on every scroll step.
                recyclerViewFastScroller.updateUI(recyclerView);
            }
        });

        tabItemCategories = getString(R.string.catalogue_contents_title_categories);
        tabItemSections = getString(R.string.catalogue_contents_title_sections);

        // Only a selection changes the view; unselecting or reselecting a tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSelectedTabView(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The contents load in a background job. The result arrives as a
        // LoadCatalogueContentsJob.Success event on the main thread, but only while the activity
        // is registered (from here, as the job may answer before onResume, then onResume to
        // onPause). Without an app, no progress is shown and nothing loads.
        BaseApp app = getApp();
        if (app != null) {
            showProgress(true);
            app.getEventBus().register(this);
            // The job runs on the Loading queue with the id read above.
            app.getJobManager(JobQueueName.Loading).addJobInBackground(new LoadCatalogueContentsJob(catalogueId));
        }
    }

    /**
     * Tabs whose text matches neither title show no view of their own. The adapter reads the
     * selected tab, so its rows are bound again.
     */
    private void showSelectedTabView(TabLayout.Tab tab) {

        if (tabItemCategories.equals(tab.getText())) {
            showCategories();
        }
        else if (tabItemSections.equals(tab.getText())) {
            showSections();
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void showCategories() {
        // Jumps to the top, since row positions differ between the two lists. The tab is stored
        // only once a catalogue is loaded.
        recyclerView.scrollToPosition(0);
        recyclerViewFastScroller.setVisibility(View.GONE);
        recyclerViewSectionTitleIndicator.setVisibility(View.GONE);
        setPreference(KEY_TAB, TAB_CATEGORY);
    }

    private void showSections() {
        recyclerView.scrollToPosition(0);
        // Only the sections view gets a scroller, because the adapter returns no scroller titles
        // for categories.
        recyclerViewFastScroller.setVisibility(View.VISIBLE);
        recyclerViewSectionTitleIndicator.setVisibility(View.VISIBLE);
        setPreference(KEY_TAB, TAB_SECTIONS);
    }

    /**
     * Restores the last tab and row for this catalogue, defaulting to the categories position and
     * row 0. It runs only after loading, since getKey needs the catalogue.
     */
    private void setInitialView() {

        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        int tab = prefs.getInt(getKey(KEY_TAB), TAB_CATEGORY);
        TabLayout.Tab tabItem = tabLayout.getTabAt(tab);
        if (tabItem != null) {
            // select() does not fire onTabSelected when the tab is already selected, so the view
            // is also applied directly. This also scrolls to 0 before the stored row is restored
            // below.
            tabItem.select();
            showSelectedTabView(tabItem);
        }

        // Restored after the tab, so the tab's scroll to the top does not undo it. KEY_INDEX is
        // the row last clicked, in whichever tab it was.
        int index = prefs.getInt(getKey(KEY_INDEX), 0);
        recyclerView.scrollToPosition(index);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadCatalogueContentsJob.Success success) {

        // catalogue is assigned first because the preference code below reads its id.
        this.catalogue = success.getCatalogue();
        this.categories = success.getCategories();
        this.sections = success.getSections();
        this.sectionScrollerSections = success.getSectionScrollerSections();

        // Both tabs are fetched before any removal, so removing the categories tab cannot change
        // which object is the sections tab.
        TabLayout.Tab tabCategories = tabLayout.getTabAt(TAB_CATEGORY);
        TabLayout.Tab tabSections = tabLayout.getTabAt(TAB_SECTIONS);

        if (!catalogue.hasCategories() && tabCategories != null) {
            tabLayout.removeTab(tabCategories);
        }

        if (!catalogue.hasSections() && tabSections != null) {
            tabLayout.removeTab(tabSections);
        }

        // Showing the views before setInitialView lets showCategories hide the fast scroller
        // afterwards. In the other order the categories tab would keep it visible.
        showProgress(false);

        setInitialView();
    }

    /**
     * The contents could not be read: the progress gives way to the empty list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadCatalogueContentsJob.Failure failure) {
        showProgress(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers again after a pause. The isRegistered check matters because EventBus rejects a
        // second registration of the same subscriber, and onCreate may already have registered.
        BaseApp app = getApp();
        if (app != null) {
            EventBus eventBus = app.getEventBus();
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused the activity is unregistered, so an event posted during the pause is not
        // delivered to it.
        BaseApp app = getApp();
        if (app != null) {
            EventBus eventBus = app.getEventBus();
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }
    }

    @Override
    protected SFScreenType getAnalyticsPageType() {
        return SFScreenType.CATALOGUE_INDEX;
    }

    @Override
    protected String getAnalyticsPageName() {
        return "Catalogue Index Page";
    }

    /**
     * While loading, only the progress bar shows. Afterwards every content view is made visible,
     * including the scroller, which the tab shown next may hide again.
     */
    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        tabLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        recyclerViewFastScroller.setVisibility(show ? View.GONE : View.VISIBLE);
        recyclerViewSectionTitleIndicator.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private RecyclerView.ItemDecoration createItemDecoration() {

        // Set the height (stroke width) of the separator line between catalogue contents list items
        Paint separatorPaint = new Paint();
        // A transparent stroke draws nothing, so the divider acts as a gap as tall as this
        // dimension between rows.
        separatorPaint.setStrokeWidth(getResources().getDimension(R.dimen.catalogue_contents_list_separator_width));
        separatorPaint.setColor(ContextCompat.getColor(this, android.R.color.transparent));
        separatorPaint.setAntiAlias(true);

        return new HorizontalDividerItemDecoration.Builder(this).paint(separatorPaint).build();
    }

    /**
     * The categories tab, when kept, is the first one. Every adapter method switches its data
     * source on this result.
     */
    private boolean isShowingCategoriesOnly() {
        // categories must also be loaded. Before the Success event the adapter takes the sections
        // branch, where a null list counts as empty.
        return categories != null && tabLayout.getSelectedTabPosition() == TAB_CATEGORY;
    }

    private void setPageAndFinish(int page) {

        Intent intent = new Intent(ACTION_PAGE);
        intent.setData(Uri.parse(ACTION_PAGE_URI + page));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Does nothing until the catalogue is loaded, since the key includes its id.
     */
    private void setPreference(String key, int value) {

        if (catalogue != null) {
            getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                    .putInt(getKey(key), value)
                    .apply();
        }
    }

    /**
     * Appends the id, e.g. "index" for catalogue 7 becomes "index7"; catalogue must be non-null.
     */
    private String getKey(String base) {
        return base + catalogue.getId();
    }

    /**
     * One row of the sections tab: a section, a page, or both, either of which may be null.
     * getItemViewType and the holders read the fields directly.
     */
    public static class SectionAndOrPage {

        private final CatalogueSection section;
        private final CatalogueSectionPage page;

        public SectionAndOrPage(CatalogueSection section, CatalogueSectionPage page) {
            this.section = section;
            this.page = page;
        }

        public SectionAndOrPage(CatalogueSection section) {
            this.section = section;
            this.page = null;
        }

        public CatalogueSection getSection() {
            return section;
        }
    }

    /**
     * Serves rows for the selected tab and, on the sections tab, maps rows to scroller titles
     * through SectionIndexer.
     */
    private class ContentsAdapter extends RecyclerView.Adapter<DataViewHolder> implements SectionIndexer {

        private static final int VIEW_TYPE_SECTION = 1;
        private static final int VIEW_TYPE_SUB_SECTION = 2;

        @Override
        public int getItemViewType(int position) {

            // Category rows all use the section layout.
            if (isShowingCategoriesOnly()) {
                return VIEW_TYPE_SECTION;
            }

            SectionAndOrPage contents = sections.get(position);

            // A row is top level when its section, or the section its page belongs to, has no
            // parent. A row with neither a section nor a page becomes a sub-section.
            boolean isSection =
                    (
                        contents.section != null
                        && contents.section.getParentSection() == null
                    )
                    || (
                        contents.page != null
                        && contents.page.getCatalogueSection().getParentSection() == null
                    );

            if (isSection) {
                return VIEW_TYPE_SECTION;
            }

            return VIEW_TYPE_SUB_SECTION;
        }

        @NonNull
        @Override
        public DataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // On the categories tab viewType is ignored and the section layout is always used.
            if (isShowingCategoriesOnly()) {
                return new SectionViewHolder(parent);
            }

            if (viewType == VIEW_TYPE_SECTION) {
                return new SectionViewHolder(parent);
            }

            // VIEW_TYPE_SUB_SECTION:
            return new SubSectionViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull DataViewHolder holder, int position) {

            // Each holder overrides only the fillView variants it can show; the base ones do
            // nothing.
            if (isShowingCategoriesOnly()) {
                holder.fillView(categories[position]);
            }
            else {
                holder.fillView(sections.get(position));
            }
        }

        @Override
        public int getItemCount() {

            if (isShowingCategoriesOnly()) {
                // categories is non-null here because isShowingCategoriesOnly already checked it.
                return categories != null ? categories.length : 0;
            }
            else {
                return sections != null ? sections.size() : 0;
            }
        }

        @Override
        public Object[] getSections() {

            // Scroller titles exist only for the sections tab; the categories tab reports none.
            if (!isShowingCategoriesOnly()) {
                return sectionScrollerSections;
            }

            return null;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {

            // Clamps out-of-range positions to the first or last scroller title.
            if (position < 0) {
                return 0;
            }

            if (position >= sections.size()) {
                return sectionScrollerSections.length - 1;
            }

            // A sub-section maps to its parent's title, so all its rows share the parent's
            // scroller entry. Example: with titles ["Food", "Clothing"], a row whose section's
            // parent is titled "Clothing" gives 1. Rows with no section, or a title not in the
            // list, give 0.
            SectionAndOrPage contents = sections.get(position);
            CatalogueSection section = contents.getSection();
            if (section != null) {

                CatalogueSection parentSection = section.getParentSection();
                if (parentSection != null) {
                    section = parentSection;
                }

                String firstSection = section.getSectionTitle();
                for (int i = 0; i < sectionScrollerSections.length; i++) {
                    String sectionTitle = sectionScrollerSections[i];
                    if (firstSection.equals(sectionTitle)) {
                        return i;
                    }
                }
            }

            return 0;
        }
    }

    /**
     * Base row holder. It inflates its layout against the parent without attaching it, binds the
     * annotated views, and makes the whole row clickable, with the subclass handling the click.
     */
    protected abstract class DataViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        DataViewHolder(@NonNull ViewGroup parent, @LayoutRes int resId) {
            super(LayoutInflater.from(parent.getContext()).inflate(resId, parent, false));

            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        protected void fillView(CatalogueCategory category) {
        }

        protected void fillView(SectionAndOrPage section) {
        }
    }

    /**
     * Row for a category or a top-level section. It keeps the item it shows so a click can return
     * that item's page.
     */
    protected class SectionViewHolder extends DataViewHolder {

        @BindView(R.id.catalogue_contents_section_name)
        protected TextView nameView;

        @BindView(R.id.catalogue_contents_section_page)
        protected TextView pageView;

        private CatalogueCategory category;
        private CatalogueSectionPage sectionPage;

        SectionViewHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.catalogue_contents_section);
        }

        @Override
        protected void fillView(CatalogueCategory category) {

            this.category = category;
            // Cleared so that a recycled row that last showed a section page does not answer a
            // click with that page.
            this.sectionPage = null;

            // A row that showed a section may have had either view hidden.
            nameView.setText(category.getName());
            nameView.setVisibility(View.VISIBLE);
            pageView.setText(getString(R.string.catalogue_contents_page, category.getPage()));
            pageView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void fillView(SectionAndOrPage sectionAndOrPage) {

            // The category is cleared for the same reason, because onClick prefers the category
            // when both are set.
            this.category = null;
            this.sectionPage = sectionAndOrPage.page;

            // Parts that are null are hidden, so a page-only row shows just its range and a
            // section-only row just its name.
            if (sectionAndOrPage.section != null) {
                nameView.setText(sectionAndOrPage.section.getName());
                nameView.setVisibility(View.VISIBLE);
            }
            else {
                nameView.setVisibility(View.GONE);
            }

            if (sectionAndOrPage.page != null) {
                pageView.setText(sectionAndOrPage.page.getPageRangeForDisplay(itemView.getContext()));
                pageView.setVisibility(View.VISIBLE);
            }
            else {
                pageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {

            // The clicked position is stored first, so reopening this catalogue scrolls back to
            // it. It is written even when the row has no page.
            setPreference(KEY_INDEX, getAdapterPosition());

            // A category's page takes precedence; for a section row the start of its page range is
            // returned.
            if (category != null) {
                setPageAndFinish(category.getPage());
            }
            else if (sectionPage != null) {
                setPageAndFinish(sectionPage.getStart());
            }
        }
    }

    /**
     * Row for a section nested under another, shown in its own layout.
     */
    protected class SubSectionViewHolder extends DataViewHolder {

        @BindView(R.id.catalogue_contents_product_name)
        protected TextView nameView;

        @BindView(R.id.catalogue_contents_product_page)
        protected TextView pageView;

        private CatalogueSectionPage sectionPage;

        SubSectionViewHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.catalogue_contents_sub_section);
        }

        @Override
        protected void fillView(SectionAndOrPage sectionAndOrPage) {

            this.sectionPage = sectionAndOrPage.page;

            if (sectionAndOrPage.section != null) {
                nameView.setText(sectionAndOrPage.section.getName());
                nameView.setVisibility(View.VISIBLE);
            }
            else {
                nameView.setVisibility(View.GONE);
            }
            // The page range text is always set, and this holder never hides the page view.
            pageView.setText(sectionAndOrPage.page.getPageRangeForDisplay(itemView.getContext()));
        }

        @Override
        public void onClick(View view) {

            // Works like a section row: the position is saved, then the start page is returned if
            // the row has one.
            setPreference(KEY_INDEX, getAdapterPosition());

            if (sectionPage != null) {
                setPageAndFinish(sectionPage.getStart());
            }
        }
    }

    /**
     * Title row holder with its own layout. It does not extend DataViewHolder and so has no click
     * handling.
     */
    protected static class HeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.catalogue_contents_section_title)
        protected TextView titleView;

        HeaderViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.catalogue_contents_section_title, parent, false));
            ButterKnife.bind(this, itemView);
        }

        public void fillView(String title) {
            titleView.setText(title);
        }
    }
}

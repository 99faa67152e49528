/*
 * Lets the user search one catalogue by text and returns the tapped result's page to the caller as
 * a result intent carrying a page URI. A submitted query, or typed text longer than two
 * characters, is trimmed and queued as a background search job. Results come back on the main
 * thread as event bus events; the activity subscribes in onResume and unsubscribes in onPause.
 * Each event is checked against the query now in the search box, so replies to older text are
 * ignored. The products list backs the adapter and is replaced, never edited in place, before each
 * notifyDataSetChanged.
 */
package com.evvotor.quickshop.catalogue.pdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.AppUtilsKt;
import com.evvotor.quickshop.app.SFScreenType;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.base.BaseActivity;
import com.evvotor.quickshop.app.base.BaseApp;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.catalogue.db.CatalogueSku;
import com.evvotor.quickshop.catalogue.pdf.jobs.SearchCatalogueJob;
import com.evvotor.quickshop.online.OnlineActivity;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Searches a catalogue and returns the chosen page as the activity result.
 */
public class CatalogueSearchActivity extends BaseActivity {

    /**
     * Extra key for the catalogue id; a missing extra is read back as -1.
     */
    private static final String EXTRA_CATALOGUE = "CatalogueSearchActivity.CatalogueId";

    private static final String ACTION_PAGE = "CatalogueContentsActivity.Page";
    private static final String ACTION_PAGE_URI = "quickshop://page/";

    /**
     * The chosen page is delivered only through setResult, so it reaches a caller that starts this
     * intent for a result.
     */
    public static Intent createIntentForCatalogue(final Context context, final int catalogueId) {
        final Intent intent = new Intent(context, CatalogueSearchActivity.class);
        intent.putExtra(EXTRA_CATALOGUE, catalogueId);
        return intent;
    }

    @Override
    protected SFScreenType getAnalyticsPageType() {
        return SFScreenType.CATALOGUE_SEARCH;
    }

    @BindView(R.id.toolbar) protected Toolbar toolbar;
    @BindView(R.id.catalogue_search_view) protected SearchView searchView;
    @BindView(R.id.catalogue_search_list) protected RecyclerView recyclerView;

    @BindView(R.id.catalogue_search_empty) protected View emptyView;
    @BindView(R.id.catalogue_search_empty_info) protected TextView emptyInfo;

    private ContentsAdapter contentsAdapter;

    /**
     * Passed unchanged to every search job, including -1 when the intent carried no catalogue id.
     */
    private int catalogueId = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalogue_search_activity);

        ButterKnife.bind(this);

        // Cancelled by default, so leaving by back or up without tapping a result returns
        // RESULT_CANCELED; setPageAndFinish replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        setSupportActionBar(toolbar);
        setHomeAsUpEnabled();

        setTitle("");

        // The list and adapter are built before the query listener is attached, because the
        // listener's callbacks reach showBlank, which uses both.
        setupRecyclerView();
        setupSearchView();

        final Intent intent = getIntent();
        catalogueId = intent.getIntExtra(EXTRA_CATALOGUE, -1);
    }

    @Override
    protected void onPause() {
        final BaseApp app = getApp();
        if (app != null) {
            final EventBus eventBus = app.getEventBus();

            // Unregisters only when registered, matching the guarded register in onResume.
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stays empty when there is no application object, which clears the search box.
        String searchTerm = "";

        final EvvotorApplication app = getApp();
        if (app != null) {
            final EventBus eventBus = app.getEventBus();

            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }

            // Note the search term may be blank
            searchTerm = app.retrieveCatalogueSearchTerm();
        }

        // Passing true also submits the restored term, so a non-empty saved term is searched again
        // on every resume.
        searchView.setQuery(searchTerm, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SearchCatalogueJob.SearchCatalogueSuccess event) {
        if (!isEnteredQuery(event.getSearchTerm())) {
            return;
        }
        final List<CatalogueSku> productList = event.getCatalogueSkuList();
        // The event's list is copied into a new ArrayList before being handed to the adapter.
        products = new ArrayList<>(productList);
        contentsAdapter.notifyDataSetChanged();

        // An empty result shows the empty view with the term rather than an empty list.
        if (products.isEmpty()) {
            showEmpty(event.getSearchTerm());
        } else {
            showList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SearchCatalogueJob.SearchCatalogueFailure event) {
        // A failure for the current query is shown the same way as a search with no results.
        if (!isEnteredQuery(event.getSearchTerm())) {
            return;
        }
        showEmpty(event.getSearchTerm());
    }

    /**
     * False for a late result of a query no longer entered, which the handlers drop.
     */
    private boolean isEnteredQuery(String searchTerm) {
        // Compares with the trimmed box text because searches are sent trimmed, so the box text
        // "soap " matches an event for "soap"; TextUtils.equals also accepts nulls.
        return TextUtils.equals(searchTerm, searchView.getQuery().toString().trim());
    }

    @OnClick(R.id.catalogue_search_empty_link) public void emptyLinkClicked() {
        startActivity(OnlineActivity.getOnlineActivityIntent(this));
    }

    /**
     * Reads the outer products field on each call, so reassigning that field and then calling
     * notifyDataSetChanged is how the shown rows change.
     */
    private class ContentsAdapter extends RecyclerView.Adapter<SectionViewHolder> {

        @Override
        public SectionViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return new SectionViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(final SectionViewHolder viewHolder, final int position) {
            final CatalogueSku catalogueSku = products.get(position);
            viewHolder.fillView(catalogueSku);
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }

    /**
     * Inner, not static, so it can call the activity's getString and setPageAndFinish.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.catalogue_contents_section_name) protected TextView nameView;
        @BindView(R.id.catalogue_contents_section_page) protected TextView pageView;

        /**
         * Null until the first fillView, so a tap before binding does nothing.
         */
        private CatalogueSku product;

        SectionViewHolder(final ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.catalogue_contents_search_result, parent, false));
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(this);
        }

        protected void fillView(final CatalogueSku product) {
            this.product = product;

            nameView.setText(product.getDescription());
            pageView.setText(getString(R.string.catalogue_contents_page, product.getPage()));
        }

        @Override
        public void onClick(final View view) {
            if (product != null) {
                setPageAndFinish(product.getPage());
            }
        }
    }

    private void setupRecyclerView() {
        products = new ArrayList<>();
        contentsAdapter = new ContentsAdapter();
        final RecyclerView.ItemDecoration divider = createItemDecoration();
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(contentsAdapter);
    }

    private void setupSearchView() {
        searchView.setQueryHint(getString(R.string.catalogue_search_action));
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // An empty submit is ignored; returning true tells SearchView the submit was
                // handled.
                if (!TextUtils.isEmpty(query)) {
                    searchProducts(query.trim());
                    AppUtilsKt.hideKeyboard(searchView);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Length is checked before trimming: "ab" shows the blank list, "abc" searches,
                // and "ab " (three characters) searches for "ab".
                if (!TextUtils.isEmpty(newText) && newText.length() > 2) {
                    searchProducts(newText.trim());
                } else {
                    showBlank();
                }
                return true;
            }
        });
    }

    private void searchProducts(final String query) {
        // The result or failure returns through the event bus to the two onEventMainThread
        // handlers.
        getApp().getJobManager(JobQueueName.Loading).addJobInBackground(new SearchCatalogueJob(catalogueId, query));
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmpty(final String searchTerm) {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        // The placeholder's index in the unformatted template is reused as the term's start in the
        // formatted text, which holds when only the placeholder changes length; for the template
        // "No results for %1$s" and the term "soap", characters 15 to 19 get the style.
        final int searchIndex = getString(R.string.catalogue_search_empty).indexOf("%1$s");

        final String text = getString(R.string.catalogue_search_empty, searchTerm);
        final Spannable styledText = new SpannableString(text);
        final TextAppearanceSpan searchSpan = new TextAppearanceSpan(this, R.style.TextAppearance_catalogue_search_empty_term);
        styledText.setSpan(searchSpan, searchIndex, searchIndex + searchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        emptyInfo.setText(styledText);
    }

    private void showBlank() {
        // A null or non-empty list is replaced, while an existing empty list is kept; either way
        // the list view is shown, not the empty-state view.
        if (products == null || !products.isEmpty()) {
            products = new ArrayList<>();
        }
        contentsAdapter.notifyDataSetChanged();
        showList();
    }

    /**
     * Null until setupRecyclerView runs in onCreate.
     */
    private List<CatalogueSku> products;

    @Override
    public void onBackPressed() {
        // Finishes with whatever result is set, which is RESULT_CANCELED unless a page was chosen.
        finish();
    }

    private void setPageAndFinish(final int page) {
        final Intent intent = new Intent(ACTION_PAGE);
        final String uri = ACTION_PAGE_URI + page;
        final Uri pageUri = Uri.parse(uri);
        intent.setData(pageUri);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     *
     * @return Return the item decorator for spacing between items
     */
    private RecyclerView.ItemDecoration createItemDecoration() {
        final Paint dividerPaint = new Paint();
        dividerPaint.setStrokeWidth(getResources().getDimension(R.dimen.catalogue_contents_list_separator_width));
        // A transparent paint makes the divider pure spacing of the separator width between rows.
        dividerPaint.setColor(ContextCompat.getColor(this, android.R.color.transparent));
        dividerPaint.setAntiAlias(true);

        return new HorizontalDividerItemDecoration.Builder(this)
            .paint(dividerPaint)
            .build();
    }

    @Override
    protected String getAnalyticsPageName() {
        return "Catalogue Search Page";
    }
}

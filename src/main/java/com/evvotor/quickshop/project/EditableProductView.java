/*
 * Shows one product of a project list as a RecyclerView row that switches between a read-only
 * summary and an edit form. fillView resets the row to the summary, fills both layouts from the
 * ProductItem, and then calls updateView, which colours the stock and quantity text and opens the
 * form when the inherited selected flag is set. updateProduct writes edits back to the model and
 * queues a background update or merge job. Stock, catalogue-page and prediction results arrive
 * later as EventBus events on the main thread. The stock and catalogue handlers act only when the
 * event's product equals the row's model, and selection changes are reported to the
 * EditLayoutListener.
 */
package com.evvotor.quickshop.project;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.AppUtilsKt;
import com.evvotor.quickshop.app.BaseViewHolder;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueSkuDao;
import com.evvotor.quickshop.catalogue.pdf.CatalogueActivity;
import com.evvotor.quickshop.product.ProductPredictionAdapter;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.product.detail.ProductDetailActivity;
import com.evvotor.quickshop.project.job.CheckProductStockJob;
import com.evvotor.quickshop.project.job.DeleteProductJob;
import com.evvotor.quickshop.project.job.GetCataloguePageJob;
import com.evvotor.quickshop.project.job.GetPredictionItemsJob;
import com.evvotor.quickshop.project.job.MergeProductJob;
import com.evvotor.quickshop.project.job.UpdateProductJob;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The inherited model and selected fields hold the bound product and whether the row shows its
 * edit form; the click and event handlers below all read model, so they depend on a prior
 * fillView.
 */
public class EditableProductView extends BaseViewHolder<ProductItem> {

    @BindView(R.id.product_view)
    protected ViewGroup productView;

    @BindView(R.id.product_name)
    protected TextView productName;
    @BindView(R.id.product_code)
    protected TextView productCode;
    @BindView(R.id.product_quantity)
    protected TextView productQuantity;
    @BindView(R.id.warning_symbol)
    protected ImageView warning;
    @BindView(R.id.product_description)
    protected TextView productDescription;
    @BindView(R.id.product_stock)
    protected TextView productStock;
    @BindView(R.id.stock_check_progress)
    protected ProgressBar progressBar;

    @BindView(R.id.edit_view)
    protected ViewGroup editView;

    @BindView(R.id.edit_product_name)
    protected EditText editName;
    @BindView(R.id.edit_product_code)
    protected AutoCompleteTextView editCode;
    @BindView(R.id.edit_quantity)
    protected EditText editQuantity;
    @BindView(R.id.edit_description)
    protected TextView editDescription;
    @BindView(R.id.info)
    protected TextView moreInfoButton;
    @BindView(R.id.catalogue_icon)
    protected TextView showInCatalogueButton;
    @BindView(R.id.discard)
    protected TextView discardProductButton;

    private static final String TAG = "Edit";

    /**
     * Receives selection requests and edit notices from this row; the holder reports them here and
     * does not decide which row is selected.
     */
    private final EditLayoutListener editLayoutListener;
    private final Context context;

    /**
     * Both start at 0 and are then set only by the catalogue-page handlers; -1 in either means no
     * page is known, and the pair is passed unchanged to CatalogueActivity.
     */
    private int catalogueId;
    /**
     * Loaded in fillView for a valid SKU and cleared for an invalid one, so either may be null
     * when handed to the prediction adapter.
     */
    private Catalogue mainCatalogue;
    private CatalogueSkuDao catalogueSkuDao;
    private int catalogueSkuPage;

    /**
     * With no id the click binds to the root item view, so tapping anywhere on the row asks for
     * this position with forceSelect true.
     */
    @OnClick
    void onItemClickSwitchLayout() {
        editLayoutListener.onItemSelected(getAdapterPosition(), true);
    }

    EditableProductView(LayoutInflater layoutInflater, ViewGroup parent,
                        EditLayoutListener editLayoutListener) {
        super(layoutInflater, parent, R.layout.editable_product_view_layout);

        // Back pressed in any edit field closes editing (no position, no force) and consumes the
        // key so nothing else handles it.
        View.OnKeyListener listener = (view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //back button has been pressed
                editLayoutListener.onItemSelected(RecyclerView.NO_POSITION, false);
                return true;
            }
            return false;
        };
        editName.setOnKeyListener(listener);
        editCode.setOnKeyListener(listener);
        editQuantity.setOnKeyListener(listener);

        this.editLayoutListener = editLayoutListener;
        // Used for strings, colours, the info dialog and starting activities.
        this.context = itemView.getContext();
    }

    @Override
    public void fillView(ProductItem model, boolean selected) {
        super.fillView(model, selected);
        AppUtilsKt.setVectorDrawableStart(discardProductButton, R.drawable.ic_bin_grey);
        AppUtilsKt.setVectorDrawableStart(moreInfoButton, R.drawable.ic_info);

        AppUtilsKt.setVectorDrawableStart(showInCatalogueButton, R.drawable.ic_goto_catalogue);

        Log.d(TAG, "Product " + model.toString());

        // The row always starts in summary mode here; updateView switches to the edit form at its
        // end when selected, so it must run after this reset.
        productView.setVisibility(View.VISIBLE);
        editView.setVisibility(View.GONE);

        // Each branch writes both the summary and the edit field so a reused row never keeps the
        // previous product's name.
        if (!TextUtils.isEmpty(model.getNote())) {
            productName.setText(AppUtilsKt.getSpannedText(model.getNote()));
            editName.setText(AppUtilsKt.getSpannedText(model.getNote()));
            productName.setVisibility(View.VISIBLE);
        } else {
            productName.setText("");
            editName.setText("");
            productName.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(model.getSku())) {
            productCode.setText(model.getSku());
            editCode.setText(model.getSku());
        } else {
            // The dash placeholder appears only in the summary; the edit field is left empty so
            // the placeholder is never saved as a SKU.
            productCode.setText("- - - - -");
            editCode.setText("");
        }
        updateView(model);

        // The catalogue page job and the prediction DAOs are only fetched for a valid SKU. The
        // page result arrives later through onCataloguePage. A reused row with no valid SKU keeps
        // no catalogue button or catalogue from its last product.
        if (model.isValidSku()) {
            EvvotorApplication app = (EvvotorApplication) context.getApplicationContext();
            if (app != null) {
                app.getJobManager(JobQueueName.Loading).addJobInBackground(new GetCataloguePageJob(model));
                try {
                    catalogueSkuDao = app.getDatabase().getCatalogueSkuDao();
                    mainCatalogue = app.getDatabase().getCatalogueDao().queryForMain();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            showInCatalogueButton.setVisibility(View.INVISIBLE);
            mainCatalogue = null;
            catalogueSkuDao = null;
        }
    }

    /**
     * Recomputes the description, stock line, quantity colours and warning icon from the model; it
     * runs on every bind and again when a stock result for this product arrives.
     */
    private void updateView(ProductItem model) {
        if (!TextUtils.isEmpty(model.getDescription())) {
            productDescription.setText(AppUtilsKt.getSpannedText(model.getDescription()));
            productDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            editDescription.setText(AppUtilsKt.getSpannedText(model.getDescription()));
            editDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
        } else {
            // With no description, a non-empty SKU that fails isValidSku shows the invalid-code
            // text in red, while an empty SKU shows nothing.
            if (!TextUtils.isEmpty(model.getSku()) && !model.isValidSku()) {
                productDescription.setText(R.string.stock_invalid_code);
                productDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_negative));
                editDescription.setText(R.string.stock_invalid_code);
                editDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_negative));
            } else {
                productDescription.setText("");
                productDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                editDescription.setText("");
                editDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            }
        }

        if (!TextUtils.isEmpty(model.getSku())) {
            int stock = model.getStock();
            String message = "";
            boolean deliveryOnly = false;


            // The progress bar is hidden first and only the Checking case shows it again;
            // Unchecked has no case, so its stock message stays empty.
            progressBar.setVisibility(View.GONE);
            switch (model.getStockStatus()) {
                case Checked:
                    // A checked stock of -1 is shown as delivery only instead of a count.
                    if (stock == -1) {
                        message = context.getString(R.string.delivery_only);
                        deliveryOnly = true;
                    } else {
                        message = context.getString(R.string.stock_display, stock);
                    }
                    break;
                case Error:
                    message = context.getString(R.string.stock_display_message, context.getString(R.string.stock_error));
                    warning.setVisibility(View.INVISIBLE);
                    break;
                case Checking:
                    message = context.getString(R.string.stock_display_message, context.getString(R.string.stock_checking));
                    animateViewAlpha(progressBar);
                    break;
            }

            productStock.setText(message);

            productQuantity.setText(context.getString(R.string.quantity_format, model.getQuantity()));
            editQuantity.setText(String.valueOf(model.getQuantity()));

            // deliveryOnly overrides the red checks: with stock -1 and quantity 3, showRedQuantity
            // is true because 3 > -1, but the quantity stays in the accent colour and the warning
            // stays hidden.
            if (!deliveryOnly && showRedQuantity()) {
                productQuantity.setTextColor(ContextCompat.getColor(context, R.color.primary_negative));
            } else {
                productQuantity.setTextColor(ContextCompat.getColor(context, R.color.accent_text));
            }
            if (!deliveryOnly && showRedStock()) {
                productStock.setTextColor(ContextCompat.getColor(context, R.color.primary_negative));
            } else {
                productStock.setTextColor(ContextCompat.getColor(context, R.color.accent_text));
            }
            if (!deliveryOnly && showWarning()) {
                warning.setVisibility(View.VISIBLE);
                // A valid SKU gets the blue info icon for a quantity or stock problem; an invalid
                // SKU gets the warning icon.
                if (model.isValidSku()) {
                    warning.setImageResource(R.drawable.ic_icon_info_blue);
                } else {
                    warning.setImageResource(R.drawable.ic_icon_warning_sml);
                }
                animateViewAlpha(warning);
            } else if (deliveryOnly) {
                warning.setVisibility(View.INVISIBLE);
            } else {
                warning.setVisibility(View.INVISIBLE);
            }
        } else {
            productQuantity.setText("");
            productStock.setText("");
            progressBar.setVisibility(View.GONE);
            warning.setVisibility(View.INVISIBLE);
        }

        // In edit mode the summary is hidden, the keyboard is opened and focus goes to the name
        // field.
        if (selected) {
            productView.setVisibility(View.GONE);
            editView.setVisibility(View.VISIBLE);
            AppUtilsKt.showKeyboard(editCode);
            editName.requestFocus();
        }
    }

    /**
     * Never true while a check is running; otherwise true for a red quantity, an invalid SKU or a
     * failed check. For example, Unchecked with a valid SKU and quantity 0 gives true through
     * showRedQuantity.
     */
    private boolean showWarning() {
        return !ProductItem.StockStatus.Checking.equals(model.getStockStatus())
                && (showRedQuantity() || !model.isValidSku() || ProductItem.StockStatus.Error.equals(model.getStockStatus()));
    }

    /**
     * Checked with stock 5 gives true for quantity 0 or 7 and false for 5; Unchecked gives true
     * only below 1; Checking and Error always give false.
     */
    private boolean showRedQuantity() {
        return (ProductItem.StockStatus.Checked.equals(model.getStockStatus()) && (model.getQuantity() < 1 || (model.getQuantity() > model.getStock()))
                || ProductItem.StockStatus.Unchecked.equals(model.getStockStatus()) && model.getQuantity() < 1);
    }

        /**
         * Same rule as showRedQuantity, and a failed stock check also turns the stock text red.
         */
        private boolean showRedStock() {
        return (ProductItem.StockStatus.Checked.equals(model.getStockStatus()) && (model.getQuantity() < 1 || (model.getQuantity() > model.getStock())))
                || ProductItem.StockStatus.Unchecked.equals(model.getStockStatus()) && model.getQuantity() < 1
                || ProductItem.StockStatus.Error.equals(model.getStockStatus());
    }

    /**
     * Done on the quantity keyboard saves the edits and closes editing; any other action returns
     * false so default handling continues.
     */
    @OnEditorAction(R.id.edit_quantity)
    boolean onQuantityEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            updateProduct();
            editLayoutListener.onItemSelected(RecyclerView.NO_POSITION, false);
            handled = true;
        }
        return handled;
    }

    /**
     * Queues removal of the product, drops the keyboard and focus, and tells the listener about
     * the product.
     */
    @OnClick(R.id.discard)
    void discardProduct() {
        EvvotorApplication app = (EvvotorApplication) itemView.getContext().getApplicationContext();
        if (app != null) {
            app.getJobManager(JobQueueName.Loading).addJobInBackground(new DeleteProductJob(model));
            AppUtilsKt.hideKeyboard(itemView);
            itemView.clearFocus();
            editLayoutListener.editModeEnabled(model);
        }
    }

    /**
     * Prefers the code typed in the edit form and falls back to the saved SKU; a code rejected by
     * isInputProductCode only shows the invalid-code text in the form.
     */
    @OnClick(R.id.info)
    void infoClicked() {
        String sku = editCode.getText().toString().trim();
        if (TextUtils.isEmpty(sku)) {
            sku = model.getSku();
        }
        if (ProductItem.isInputProductCode(sku)) {
            Intent intent = ProductDetailActivity.createIntent(context, sku, 0, false, false);
            context.startActivity(intent);
        } else {
            editDescription.setText(R.string.stock_invalid_code);
        }
    }

    /**
     * Uses the catalogue and page from the last catalogue-page success; the button is visible only
     * when neither value is -1.
     */
    @OnClick(R.id.catalogue_icon)
    void catalogueSymbolClicked() {
        context.startActivity(CatalogueActivity.createIntent(context, catalogueId, catalogueSkuPage));
    }

    @OnClick(R.id.warning_symbol)
    void informationSymbolClicked() {
        // The dialog opens only when the quantity exceeds stock, for example quantity 4 against
        // stock 2; otherwise the tap does nothing.
        if (model.getQuantity() > model.getStock()) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.info_title);
            dialog.setMessage(R.string.info_body);
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();

        }
    }

    /**
     * Makes the view visible first, then fades it from transparent to opaque over 600 ms.
     */
    private void animateViewAlpha(View view) {
        view.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setDuration(600);
        view.startAnimation(alphaAnimation);
    }

    /**
     * Does nothing unless the edit form is visible, so a call while the summary is shown leaves
     * the model unchanged.
     */
    void updateProduct() {
        EvvotorApplication app = (EvvotorApplication) itemView.getContext().getApplicationContext();
        if (app != null && editView.getVisibility() == View.VISIBLE) {
            model.setSku(editCode.getText().toString());
            model.setNote(editName.getText().toString());
            // An unparsable quantity keeps the old value: with quantity 3 and the text "x", the
            // model stays at 3.
            int originalQuantity = model.getQuantity();
            try {
                originalQuantity = Integer.parseInt(editQuantity.getText().toString().trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            model.setQuantity(originalQuantity);
            try {
                // Looks up the trimmed SKU within the project; the SKU itself is stored untrimmed.
                List<ProductItem> items = app.getDatabase().getProductItemDao().queryForSku(model.getSku().trim(), model.getProjectId());
                if (!items.isEmpty()) {
                    if (items.size() == 1) {
                        // A single match that is this row is an update; a single match on another
                        // row merges this product into it.
                        if (items.get(0).getId() == model.getId()) {
                            app.getJobManager(JobQueueName.Loading).addJobInBackground(new UpdateProductJob(model));
                        } else {
                            app.getJobManager(JobQueueName.Loading).addJobInBackground(new MergeProductJob(model));
                        }
                        // The summary is shown with the updating text and a progress bar until a
                        // stock result redraws the row.
                        editLayoutListener.editModeEnabled(model);
                        warning.setVisibility(View.GONE);
                        animateViewAlpha(progressBar);
                        productStock.setText(R.string.product_updating);
                        productView.setVisibility(View.VISIBLE);
                        editView.setVisibility(View.GONE);
                    }
                } else {
                    // No existing product has this SKU, so the product is updated and the view is
                    // left as it is.
                    app.getJobManager(JobQueueName.Loading).addJobInBackground(new UpdateProductJob(model));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStockCheckSuccess(CheckProductStockJob.CheckProductStockSuccess event) {
        if (model.equals(event.getProduct())) {
            model = event.getProduct();
            updateView(model);
        }
    }

    /**
     * Sticky, so the most recent prediction list is also delivered when the subscriber registers;
     * every row receives it without a product check.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetPredictionItems(GetPredictionItemsJob.GetPredictionItemsSuccess event) {
        editCode.setAdapter(new ProductPredictionAdapter(context,
                R.layout.product_prediction_item, event.getPredictionProducts(), mainCatalogue, catalogueSkuDao));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCataloguePage(GetCataloguePageJob.CataloguePageSuccess event) {
        if (model.equals(event.getItem())) {
            catalogueId = event.getCatalogueId();
            catalogueSkuPage = event.getPage();
            if (catalogueId != -1 && catalogueSkuPage != -1) {
                showInCatalogueButton.setVisibility(View.VISIBLE);
            } else {
                showInCatalogueButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCataloguePage(GetCataloguePageJob.CataloguePageFailure event) {
        if (model.equals(event.getItem())) {
            catalogueId = -1;
            catalogueSkuPage = -1;
            showInCatalogueButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onItemSelected gets the row position with forceSelect true on a row tap, and NO_POSITION
     * with false when back or Done closes editing; editModeEnabled is called after a discard or a
     * save with a single SKU match.
     */
    public interface EditLayoutListener {
        void onItemSelected(int position, boolean forceSelect);

        void editModeEnabled(ProductItem product);
    }
}

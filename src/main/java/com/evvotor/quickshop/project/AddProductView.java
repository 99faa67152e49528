/*
 * A list row for entering a new product. It has a name field with autocomplete predictions, a
 * quantity field shown only when the name is a product code, and a progress bar. Submitting from
 * the keyboard or the back key queues a CreateProductJob on the Loading job queue. It then swaps
 * the name for a placeholder and shows progress until an event-bus success or failure handler
 * clears the field. The prediction adapter is built when the sticky GetPredictionItemsSuccess
 * event arrives, using the DAO and main catalogue that fillView last loaded.
 */
package com.evvotor.quickshop.project;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnEditorAction;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.AppUtilsKt;
import com.evvotor.quickshop.app.BaseViewHolder;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueSkuDao;
import com.evvotor.quickshop.product.PredictionItem;
import com.evvotor.quickshop.product.ProductPredictionAdapter;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.project.job.CreateProductJob;
import com.evvotor.quickshop.project.job.GetPredictionItemsJob;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The Integer model is passed as the first argument of CreateProductJob, so each row submits
 * products for the id it was bound with.
 */
public class AddProductView extends BaseViewHolder<Integer> implements AdapterView.OnItemClickListener {
    @BindView(R.id.add_product_name)
    protected AutoCompleteTextView productName;
    @BindView(R.id.add_product_quantity_input)
    protected EditText productQuantity;
    @BindView(R.id.add_product_quantity)
    protected TextView productQuantityLabel;
    @BindView(R.id.add_product_progress)
    protected ProgressBar progress;

    private final Context context;
    private final AddLayoutListener addLayoutListener;

    private CatalogueSkuDao catalogueSkuDao;
    private Catalogue mainCatalogue;

    private ProductPredictionAdapter adapter;

    /**
     * Holds the last cap state applied to the view; it starts false, so a first call of
     * setItemCapReached(false) changes nothing.
     */
    private boolean productCapReached = false;

    /**
     * Receives the adapter position and whether the row gained focus; the back key passes
     * RecyclerView.NO_POSITION with false to deselect.
     */
    public interface AddLayoutListener {
        void onItemSelected(int position, boolean focused);
    }

    AddProductView(LayoutInflater inflater, ViewGroup parent, AddLayoutListener addLayoutListener) {
        super(inflater, parent, R.layout.add_product_view);
        context = itemView.getContext();
        this.addLayoutListener=addLayoutListener;

        // Back on either field, once released, submits the entered text and clears the selection.
        // Returning true consumes the key, so back goes no further.
        View.OnKeyListener keyListener = (v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                addProduct();
                addLayoutListener.onItemSelected(RecyclerView.NO_POSITION, false);
                return true;
            }
            return false;
        };

        productName.setOnKeyListener(keyListener);
        productQuantity.setOnKeyListener(keyListener);
    }

    @Override
    public void fillView(Integer model, boolean selected) {
        super.fillView(model, selected);

        // The DAO and main catalogue are reloaded on every bind; a SQLException is only printed,
        // leaving the previous values, or null before any successful load.
        EvvotorApplication app = (EvvotorApplication) context.getApplicationContext();
        if (app != null) {
            try {
                catalogueSkuDao = app.getDatabase().getCatalogueSkuDao();
                mainCatalogue = app.getDatabase().getCatalogueDao().queryForMain();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The holder is reused across binds, so progress and both fields are reset here.
        progress.setVisibility(View.GONE);

        productName.setText("");
        productQuantity.setText("");

        // Only the selected row takes focus and opens the keyboard, so binding other rows does not
        // steal input.
        if (selected) {
            AppUtilsKt.showKeyboard(productName);
            productName.requestFocus();
        }
    }

    @OnFocusChange
    void onFocus(View view, boolean hasFocus) {
        // Focus on a row that is not selected only reports it to the listener; the keyboard opens
        // once the row is the selected one.
        if (hasFocus) {
            if (!selected) {
                addLayoutListener.onItemSelected(getAdapterPosition(), true);
            } else {
                AppUtilsKt.showKeyboard(productName);
                productName.requestFocus();
            }
        }
    }

    @OnEditorAction
    boolean onQuantityEditorAction(TextView view, int actionId, KeyEvent event) {
        // Next on the quantity field submits, and returning true consumes the action; any other
        // action returns false and gets the keyboard's default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            addProduct();
            return true;
        }

        return false;
    }

    @OnTextChanged
    void nameTextChanged(Editable s) {
        // A name that is a product code needs a quantity, so the quantity field and its label
        // appear; otherwise both are hidden along with the progress bar.
        if (ProductItem.isInputProductCode(s.toString().trim())) {
            productQuantity.setVisibility(View.VISIBLE);
            productQuantityLabel.setVisibility(View.VISIBLE);
        } else {
            productQuantity.setVisibility(View.GONE);
            productQuantityLabel.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }
    }

    @OnEditorAction
    boolean onNameEditorAction(TextView view, int actionId, KeyEvent event) {
        String input = view.getText().toString().trim();
        // For a product code this returns false, so the default Next handling runs and the
        // quantity can be filled before submitting; any other name submits at once.
        if (actionId == EditorInfo.IME_ACTION_NEXT && !ProductItem.isInputProductCode(input)) {
            addProduct();
            return true;
        }

        return false;
    }

    /**
     * Blank or whitespace-only names do nothing, and so does the placeholder shown while a product
     * is being added. The quantity is sent as trimmed text and may be empty.
     */
    void addProduct() {
        String productNameText = productName.getText().toString().trim();
        String productQuantityText = productQuantity.getText().toString().trim();

        // Comparing with the placeholder keeps a second submit from creating a product named after
        // the placeholder while one is in progress.
        if (!TextUtils.isEmpty(productNameText) && !productNameText.equals(context.getString(R.string.product_creating))) {
            ((EvvotorApplication) context.getApplicationContext())
                    .getJobManager(JobQueueName.Loading)
                    .addJobInBackground(new CreateProductJob(model.intValue(), productNameText, productQuantityText));

            // Progress shows and focus leaves the name so the row waits for the job's success or
            // failure event.
            progress.setVisibility(View.VISIBLE);
            productQuantity.setText("");
            productName.setText(R.string.product_creating);
            productName.clearFocus();
        }
    }

    void setItemCapReached(boolean cap) {
        // Repeated calls with the same state return early and leave the hint and focus flags
        // untouched.
        if (cap == productCapReached)
            return;

        productCapReached = cap;
        if (cap) {
            productName.setHint(context.getString(R.string.cap_reached));
            // Both focus flags are cleared so neither touch nor keyboard navigation can reach the
            // name field while the cap text is shown as the hint.
            productName.setFocusable(false);
            productName.setFocusableInTouchMode(false);
        } else {
            productName.setHint(context.getString(R.string.add_new_item_hint));
            productName.setFocusable(true);
            productName.setFocusableInTouchMode(true);
        }
    }

    //<editor-fold desc="OnItemClick">

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter and this listener are set together in onGetPredictionItems, so a click
        // always has an adapter to read from.
        PredictionItem predictionItem = adapter.getItem(position);
        String sku = predictionItem.getSku();
        productName.setText(predictionItem.getSku());

        // Setting the SKU also triggers nameTextChanged, which shows the quantity field for a code
        // before focus moves to it.
        if (ProductItem.isInputProductCode(sku)) {
            productQuantity.requestFocus();
        }
    }

    //</editor-fold>

    //<editor-fold desc="Events">
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateProductSuccess(CreateProductJob.CreateProductSuccess event) {
        // The handler does not check which row the event came from, so every subscribed row reacts
        // to any product creation.
        progress.setVisibility(View.GONE);
        productName.setText("");
        productName.requestFocus();
        productName.performClick();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateProductFailure(CreateProductJob.CreateProductFailure event) {
        // On failure the row clears, but unlike success it does not refocus the name field.
        progress.setVisibility(View.GONE);
        productName.setText("");
    }

    /**
     * Being sticky, the latest prediction list is also delivered when the row subscribes; each
     * event replaces the adapter with a new one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetPredictionItems(GetPredictionItemsJob.GetPredictionItemsSuccess event) {
        adapter = new ProductPredictionAdapter(
                context,
                R.layout.product_prediction_item,
                event.getPredictionProducts(),
                mainCatalogue,
                catalogueSkuDao);
        productName.setAdapter(adapter);
        productName.setOnItemClickListener(this);
    }

    //</editor-fold>
}

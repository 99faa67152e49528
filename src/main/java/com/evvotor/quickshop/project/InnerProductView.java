/*
 * Fills a product row from a ProductItem: note and SKU lines, then a description, a stock line, a
 * quantity line and a status icon. Their text, colours and visibility depend on the item's stock
 * status, quantity and SKU validity. fillView sets the note and SKU, then updateView sets the
 * rest. showRedQuantity and showWarning decide the colour and icon by reading the holder's model
 * rather than the item argument. Tapping the icon opens an info dialog only when quantity exceeds
 * stock.
 */
package com.evvotor.quickshop.project;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.AppUtilsKt;
import com.evvotor.quickshop.app.BaseViewHolder;
import com.evvotor.quickshop.product.db.ProductItem;

public class InnerProductView extends BaseViewHolder<ProductItem> {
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
    private final Context context;

    InnerProductView(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent, R.layout.inner_product_view_holder);
        // Taken once from the row's own view and used for every colour, string and the dialog.
        this.context = itemView.getContext();
    }

    @Override
    public void fillView(ProductItem item) {
        super.fillView(item);
        //Note
        if (!TextUtils.isEmpty(item.getNote())) {
            productName.setText(AppUtilsKt.getSpannedText(item.getNote()));
            productName.setVisibility(View.VISIBLE);
        } else {
            productName.setText("");
            productName.setVisibility(View.GONE);
        }
        //SKU
        if (!TextUtils.isEmpty(item.getSku())) {
            productCode.setText(item.getSku());
        } else {
            // Placeholder shown when the item has no SKU.
            productCode.setText("- - - - -");
        }
        //Other items
        updateView(item);
    }

    private void updateView(ProductItem item) {
        // A description always wins. Without one, an empty or valid SKU gives a blank line, and
        // only a non-empty invalid SKU gives the red invalid-code message.
        if (!TextUtils.isEmpty(item.getDescription())) {
            productDescription.setText(AppUtilsKt.getSpannedText(item.getDescription()));
            productDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
        } else if (TextUtils.isEmpty(item.getSku()) || item.isValidSku()) {
            productDescription.setText("");
            productDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
        } else {
            productDescription.setText(R.string.stock_invalid_code);
            productDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_negative));
        }

        // Stock, quantity and icon apply only to rows with a SKU; otherwise the else branch clears
        // them and hides the bar and icon.
        if (!TextUtils.isEmpty(item.getSku())) {
            String stockString = "";
            int stockInt = item.getStock();

            //Reset by hiding the progress bar
            progressBar.setVisibility(View.GONE);
            // Resetting the bar and colour first means only the Checking case shows the bar and
            // only Error turns the stock text red.
            productStock.setTextColor(ContextCompat.getColor(context, R.color.accent_text));
            switch (item.getStockStatus()) {

                case Checked:
                    // A stock of -1 is shown as delivery only instead of a count.
                    if (stockInt == -1) {
                        stockString = context.getString(R.string.delivery_only);
                    } else {
                        stockString = context.getString(R.string.stock_display, stockInt);
                    }
                    break;

                case Checking:
                    stockString = context.getString(R.string.stock_display_message,
                            context.getString(R.string.stock_checking));
                    // Fades the bar in from transparent over 600 ms; animateViewAlpha also makes
                    // it visible.
                    animateViewAlpha(progressBar, 0.0f, 1.0f);
                    break;

                case Error:
                    stockString = context.getString(R.string.stock_display_message,
                            context.getString(R.string.stock_error));
                    productStock.setTextColor(ContextCompat.getColor(context, R.color.primary_negative));
                    // showWarning() returns true for Error, so the icon block below makes the icon
                    // visible again.
                    warning.setVisibility(View.INVISIBLE);
                    break;

                // Unchecked and any other status leave the stock text empty.
                case Unchecked:
                default:
                    break;
            }

            productStock.setText(stockString);
            int qty = item.getQuantity();
            productQuantity.setText(context.getString(R.string.quantity_format, qty));

            // Example: Checked, stock 3 and quantity 5 gives red; Unchecked gives red only for a
            // quantity under 1.
            if (showRedQuantity()) {
                productQuantity.setTextColor(ContextCompat.getColor(context, R.color.primary_negative));
            } else {
                productQuantity.setTextColor(ContextCompat.getColor(context, R.color.accent_text));
            }

            if (showWarning()) {
                warning.setVisibility(View.VISIBLE);

                // A valid SKU reaches here only when the quantity is red or the status is Error,
                // and gets the blue info icon. An invalid SKU gets the warning icon.
                if (item.isValidSku()) {
                    warning.setImageResource(R.drawable.ic_icon_info_blue);
                } else {
                    warning.setImageResource(R.drawable.ic_icon_warning_sml);
                }

                animateViewAlpha(warning, 0.0f, 1.0f);
            } else {
                warning.setVisibility(View.GONE);
            }
        } else {
            productQuantity.setText("");
            productStock.setText("");

            progressBar.setVisibility(View.GONE);
            warning.setVisibility(View.GONE);
        }
    }

    /**
     * False while Checking. Otherwise false only when the quantity is not red, the SKU is valid
     * and the status is not Error. Example: Checked, stock 5, quantity 2 and a valid SKU gives
     * false; the same row with an invalid SKU gives true.
     */
    private boolean showWarning() {
        boolean showWarning = true;
        if (ProductItem.StockStatus.Checking.equals(model.getStockStatus()) ||
                (!showRedQuantity() && model.isValidSku() && !ProductItem.StockStatus.Error.equals(model.getStockStatus()))) {
            showWarning = false;
        }
        return showWarning;
    }

    /**
     * For Checked, a stock of -1 makes any quantity of 0 or more count as above stock, so a
     * delivery-only item with quantity 2 is red. Checking and Error never give red.
     */
    private boolean showRedQuantity() {
        return (ProductItem.StockStatus.Checked.equals(model.getStockStatus()) && (model.getQuantity() < 1 || model.getQuantity() > model.getStock()))
                || (ProductItem.StockStatus.Unchecked.equals(model.getStockStatus()) && model.getQuantity() < 1);
    }

    private void animateViewAlpha(View v, float alphaFrom, float alphaTo) {
        // Made visible first so that a GONE view actually shows the animation.
        v.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(alphaFrom, alphaTo);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setDuration(600);
        v.startAnimation(fadeIn);
    }

    @OnClick
    void informationSymbolClicked() {
        // Compares against the stock value whatever the status; when quantity does not exceed
        // stock, the tap does nothing.
        if (model.getQuantity() > model.getStock())
        {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.info_title);
            dialogBuilder.setMessage(R.string.info_body);
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            dialogBuilder.show();
        }

    }
}

/*
 * Hosts the product detail fragment in a modal layout with an up-enabled toolbar, copying the
 * launch intent's extras into the fragment's argument bundle. createIntent writes the same four
 * keys that onCreate reads back, so the companion constants are the contract between the caller
 * and this screen. When the fragment reports an add-to-list tap, the activity returns RESULT_OK
 * with the product id to whoever started it for a result, then closes.
 */
package com.evvotor.quickshop.product.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.base.BaseActivity

class ProductDetailActivity : BaseActivity(), ProductDetailFragment.ProductListFragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.modal_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // add fragment to activity
        val productDetailBundle = Bundle()
        // The product id is copied as is, so it is null in the fragment's bundle when the
        // launching intent lacks it.
        productDetailBundle.putString(EXTRA_PRODUCT_ID, intent.getStringExtra(EXTRA_PRODUCT_ID))
        // Absent extras fall back to a catalogue id of 0 and to true for both flags, so an intent
        // built elsewhere without them behaves as if it came from a catalogue with the add-to-list
        // action shown.
        productDetailBundle.putInt(EXTRA_CATALOGUE_ID, intent.getIntExtra(EXTRA_CATALOGUE_ID, 0))
        productDetailBundle.putBoolean(EXTRA_FROM_CATALOGUE, intent.getBooleanExtra(EXTRA_FROM_CATALOGUE, true))
        productDetailBundle.putBoolean(EXTRA_SHOW_ADD_TO_LIST, intent.getBooleanExtra(EXTRA_SHOW_ADD_TO_LIST, true))
        // The fragment is registered under the private TAG_PRODUCT tag in the container view.
        getOrAddFragment(ProductDetailFragment::class.java, TAG_PRODUCT, R.id.container, productDetailBundle)
    }

    override fun addToListClicked(productId: String?) {
        val intent = Intent()
        intent.putExtra(EXTRA_PRODUCT_ID, productId)
        // setResult comes before finish so the caller gets RESULT_OK and the id under
        // EXTRA_PRODUCT_ID. The id may be null, as the listener allows.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The toolbar's up arrow acts as back; the item is still passed on to super, and its
            // answer is returned.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun getAnalyticsPageType(): SFScreenType {
        return SFScreenType.PRODUCT
    }

    override fun getAnalyticsPageName(): String {
        return "Product Page"
    }

    companion object {
        const val EXTRA_PRODUCT_ID = "ProductId"
        const val EXTRA_CATALOGUE_ID = "CatalogueId"
        const val EXTRA_FROM_CATALOGUE = "FromCatalogue"
        const val EXTRA_SHOW_ADD_TO_LIST = "ShowAddToList"
        private const val TAG_PRODUCT = "ProductDetail"

        /**
         * @param fromCatalogue was it from a catalogue
         */
        @JvmOverloads
        @JvmStatic
        fun createIntent(context: Context, productId: String, catalogueId: Int,
                         fromCatalogue: Boolean, showAddToList: Boolean = true): Intent {
            // With @JvmOverloads, Java callers also get a four-argument form in which
            // showAddToList is true.
            val intent = Intent(context, ProductDetailActivity::class.java)
            intent.putExtra(EXTRA_PRODUCT_ID, productId)
            intent.putExtra(EXTRA_CATALOGUE_ID, catalogueId)
            intent.putExtra(EXTRA_FROM_CATALOGUE, fromCatalogue)
            intent.putExtra(EXTRA_SHOW_ADD_TO_LIST, showAddToList)
            return intent
        }
    }
}

/*
 * Hosts one ProductReviewFragment that shows either the reviews or the questions and answers for a
 * product. Callers build the launch Intent with createIntent. onCreate reads the Intent's type and
 * product id extras, sets the title from the type, and passes both values to the fragment as
 * arguments. The same type extra also decides the analytics page name.
 */
package com.evvotor.quickshop.product.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.base.BaseActivity

class ProductSubDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.modal_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val arguments = Bundle()
        val subDetailsType = intent.getSerializableExtra(EXTRA_SUB_DETAILS_TYPE)
        // A null or unknown type matches neither branch, so the title keeps its default, and the
        // null type is still passed on to the fragment.
        when (subDetailsType) {
            ProductSubDetailsType.REVIEWS -> title = getString(R.string.title_activity_product_reviews)
            ProductSubDetailsType.Q_AND_A -> title = getString(R.string.title_activity_product_qna)
        }
        // The fragment arguments reuse the Intent's extra keys, so both the activity and the
        // fragment look values up through the companion constants.
        arguments.putSerializable(EXTRA_SUB_DETAILS_TYPE, subDetailsType)
        arguments.putString(EXTRA_SUB_DETAILS_PRODUCT_ID, intent.getStringExtra(EXTRA_SUB_DETAILS_PRODUCT_ID))

        getOrAddFragment(ProductReviewFragment::class.java, TAG_FRAGMENT, R.id.container, arguments)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item?.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Any type other than REVIEWS, including Q_AND_A or a missing extra, is reported as the Q and
     * A page.
     */
    override fun getAnalyticsPageName(): String = if (intent.getSerializableExtra(EXTRA_SUB_DETAILS_TYPE) == ProductSubDetailsType.REVIEWS) "Product Reviews Page" else "Product Q and A Page"

    override fun getAnalyticsPageType(): SFScreenType  = SFScreenType.PRODUCT

    companion object {

        const val EXTRA_SUB_DETAILS_TYPE = "ProductSubDetails.Type"
        const val EXTRA_SUB_DETAILS_PRODUCT_ID = "ProductSubDetails.ProductId"

        const val TAG_FRAGMENT = "ProductSubDetailsFragment"

        fun createIntent(context: Context?, subDetailsType: ProductSubDetailsType?, productId: String?): Intent {
            return Intent(context, ProductSubDetailsActivity::class.java).apply {
                putExtra(EXTRA_SUB_DETAILS_TYPE, subDetailsType)
                putExtra(EXTRA_SUB_DETAILS_PRODUCT_ID, productId)
            }
        }

    }

}

/*
 * Supplies autocomplete suggestions for products. The constructor's items list is only the source
 * that the filter searches. What the adapter shows comes from currentItemList, which only
 * publishResults fills. A search matches the local items first, then adds rows that
 * catalogueSkuDao finds in mainCatalogue, and both sources are turned into PredictionItem.
 */
package com.evvotor.quickshop.product

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView

import com.evvotor.quickshop.R
import com.evvotor.quickshop.catalogue.db.Catalogue
import com.evvotor.quickshop.catalogue.db.CatalogueSku
import com.evvotor.quickshop.catalogue.db.CatalogueSkuDao
import com.evvotor.quickshop.product.db.ProductItem

import java.sql.SQLException
import java.util.LinkedList

class ProductPredictionAdapter(context: Context,
							   private val viewResourceId: Int,
							   private val items: MutableList<PredictionItem>,
							   private val mainCatalogue: Catalogue?,
							   private val catalogueSkuDao: CatalogueSkuDao?) : ArrayAdapter<PredictionItem>(context, viewResourceId, items) {

    /**
     * Rows shown now. getCount, getItem and getView read only this list, so the adapter is empty
     * until the first filter result is published.
     */
    private var currentItemList: LinkedList<PredictionItem> = LinkedList()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertedView = convertView
        // A new row is inflated when there is no view to reuse or when the reused view's id is not
        // viewResourceId.
        if (convertedView == null || convertedView.id != viewResourceId) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertedView = inflater.inflate(viewResourceId, parent, false)
        }

        val item = getItem(position)
        val name = convertedView?.findViewById<TextView>(R.id.prediction_name)
        val sku = convertedView?.findViewById<TextView>(R.id.prediction_sku)

        name?.text = item.name
        sku?.text = item.sku

        // The non-null assertion holds because the branch above always assigns a view when
        // convertView was null.
        return convertedView!!
    }

    override fun getCount(): Int {
        return currentItemList.size
    }

    override fun getItem(position: Int): PredictionItem {
        return currentItemList[position]
    }

    override fun getFilter(): Filter {
        return nameFilter
    }

    // Matches local items by SKU prefix or name, then appends matches from the main catalogue
    private val nameFilter = object : Filter() {
        // Filter calls this on a worker thread, so the DAO query runs off the UI thread. It
        // returns results rather than changing currentItemList.
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            // An empty constraint or an empty local list returns a count of zero, which skips the
            // catalogue search and clears the list in publishResults.
            if (!TextUtils.isEmpty(constraint) && items.isNotEmpty()) {
                Log.d("Filter", "Constraint: $constraint")

                // The SKU must start with the constraint, while the name only has to contain it,
                // and case is ignored in both. For example "ab1" matches SKU "AB123" and name
                // "Cab1 cable".
                var suggestions = items.filter {
                    it.sku.startsWith(constraint.toString(), true)
                            || it.name.contains(constraint.toString(), true)
                }

                val skusFromCatalogue = mutableListOf<PredictionItem>()
                mainCatalogue?.let {
                    try {
                        // On an SQLException the trace is printed and the local matches are still
                        // returned. Catalogue rows are appended without checking for SKUs already
                        // matched locally.
                        val foundItems = catalogueSkuDao?.queryForSearch(it, constraint.toString())
                        foundItems?.forEach {
                            skusFromCatalogue.add(it.predictionItem)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }
                }

                suggestions += skusFromCatalogue

                filterResults.values = suggestions
                filterResults.count = suggestions.size

            }
            return filterResults
        }

        // A result with zero count clears the previous suggestions. The list is changed here on
        // the UI thread, not in performFiltering.
        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {

                currentItemList.clear()
                if (results != null && results.count > 0) {
                    currentItemList.addAll(results.values as Collection<PredictionItem>)
                }
                notifyDataSetChanged()
        }

    }
}

/**
 * Uses description as the name.
 */
val ProductItem.predictionItem get() = PredictionItem(sku, description)

/**
 * Uses the catalogue code as the SKU.
 */
val CatalogueSku.predictionItem get():PredictionItem {
    return PredictionItem(code, description)
}

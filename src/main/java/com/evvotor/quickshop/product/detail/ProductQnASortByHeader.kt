/*
 * A sort-by header whose spinner never opens its own popup; a single-choice dialog replaces it.
 * Touches on the header are dispatched to the spinner. The spinner's own touch listener turns
 * ACTION_UP into loadSortOptions, and performClick opens the same dialog. The dialog edits
 * touchedSortIndex as a draft. Only OK copies the draft to selectedSortIndex, the spinner and the
 * listener, and Cancel changes nothing.
 */
package com.evvotor.quickshop.product.detail

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import com.evvotor.quickshop.R

class ProductQnASortByHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                       defStyle: Int = 0,
                                                       private var listener: ProductQnASortByListener? = null)
    : LinearLayout(context, attrs, defStyle), View.OnTouchListener {
    /**
     * The committed choice, an index into product_qna_sort_options; it starts at the first option.
     */
    private var selectedSortIndex: Int = 0
    /**
     * The dialog's pending pick, kept apart so that Cancel can throw it away.
     */
    private var touchedSortIndex: Int = 0

    /**
     * Passing a ProductReviewFragment as the listener compiles only because that fragment
     * implements ProductQnASortByListener.
     */
    constructor(context: Context, listener: ProductReviewFragment) : this(context, null, 0, listener)

    init {

        View.inflate(context, R.layout.product_detail_q_and_a_header_layout, this)

        // The header listens to its own touches, so a tap anywhere on it reaches the spinner
        // through onTouch.
        this.setOnTouchListener(this)
        val resources = context.resources
        val sortByItems = resources.getStringArray(R.array.product_qna_sort_options)
        // The spinner and the dialog both read the same string array, so spinner positions and
        // dialog indices line up.
        val sortByAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, sortByItems)


        sortByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val sortBySpinner = findViewById<Spinner>(R.id.spinner)
        sortBySpinner.adapter = sortByAdapter


        setupSortSpinner()
    }

    /**
     * Updates the committed index and the spinner without calling the listener, so the caller can
     * restore a known sort with no callback.
     */
    fun setSelection(position: Int) {
        selectedSortIndex = position
        val sortBySpinner = findViewById<Spinner>(R.id.spinner)
        sortBySpinner.setSelection(position)
    }

    override fun performClick(): Boolean {
        loadSortOptions()
        return super.performClick()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val sortBySpinner = findViewById<Spinner>(R.id.spinner)
        // Dispatched, so the spinner's touch listener opens the dialog; the spinner decides
        // whether the touch is consumed.
        return sortBySpinner.dispatchTouchEvent(event)
    }

    private fun setupSortSpinner() {

        val sortBySpinner = findViewById<Spinner>(R.id.spinner)
        // handle spinner touch and convert it into click
        sortBySpinner.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val action = event.action
                // Returning true on ACTION_UP consumes the touch, so the spinner's own
                // onTouchEvent never runs and its popup stays shut. Other actions go to the
                // header's inherited onTouchEvent instead of the spinner's.
                if (action == MotionEvent.ACTION_UP) {

                    //user has tapped - load options & respond to click
                    loadSortOptions()
                    return true
                }
                return super@ProductQnASortByHeader.onTouchEvent(event)
            }
        })

    }

    private fun loadSortOptions() {

        // The dialog opens on the committed choice, so OK without a tap keeps it.
        touchedSortIndex = selectedSortIndex
        val builder = AlertDialog.Builder(context)
        // The title is a fixed English string, not a resource.
        builder.setTitle("Sort By")
                .setSingleChoiceItems(R.array.product_qna_sort_options, selectedSortIndex) { di, i -> touchedSortIndex = i }
                .setPositiveButton(android.R.string.ok) { di, i ->
                    selectedSortIndex = touchedSortIndex
                    findViewById<Spinner>(R.id.spinner).setSelection(selectedSortIndex)
                    // With no listener, OK only moves the spinner.
                    if (listener != null) {
                        listener!!.sortBySelected(selectedSortIndex)
                    }

                }
                .setNegativeButton(android.R.string.cancel, null)
        val dialog = builder.create()
        dialog.show()
    }

    interface ProductQnASortByListener {
        fun sortBySelected(index: Int)
    }
}

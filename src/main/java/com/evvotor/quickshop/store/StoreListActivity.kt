/*
 * Shows a store list inside a modal screen and sends the toolbar's search and GPS actions to it.
 * Callers build the launch intent with the companion helper. Its boolean flag picks the screen
 * title and is passed on to the fragment. Expanding or collapsing the search item flips `search`
 * and invalidates the menu, so onCreateOptionsMenu rebuilds it to match. Query text goes to the
 * fragment as a partial search while typing and as a full search on submit.
 */
package com.evvotor.quickshop.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import butterknife.ButterKnife
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.base.BaseActivity
import com.evvotor.quickshop.app.hideKeyboard

class StoreListActivity : BaseActivity() {

    /**
     * Kept outside the menu so that each rebuild after invalidateOptionsMenu can restore the GPS
     * item's visibility and the search view's expanded state.
     */
    private var search: Boolean = false
    /**
     * Assigned only in onCreateOptionsMenu, so calling closeSearch before the menu exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var searchItem: MenuItem

    /**
     * Nullable, so each forwarding method below does nothing while no fragment is held.
     */
    private var storeListFragment: StoreListFragment? = null

    companion object {
        private const val KEY_ORDER_ONLINE = "KEY_ORDER_ONLINE"
        private const val TAG_FRAGMENT_STORE_LIST = "TAG_FRAGMENT_STORE_LIST"

        /**
         * A missing extra reads as false in onCreate and in the collapse listener.
         */
        fun getStoreListActivityIntent(context: Context, orderOnline: Boolean): Intent {
            val intent = Intent(context, StoreListActivity::class.java)
            intent.putExtra(KEY_ORDER_ONLINE, orderOnline)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modal_activity)
        ButterKnife.bind(this)
        // Result stays cancelled unless a store is picked
        setResult(Activity.RESULT_CANCELED)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setHomeAsUpEnabled()

        val isOrderOnline = intent.getBooleanExtra(KEY_ORDER_ONLINE, false)

        if (isOrderOnline) {
            setTitle(R.string.title_activity_pick_store)
        } else {
            setTitle(R.string.title_activity_store)
        }


        // The same order-online flag reaches the fragment through its arguments.
        storeListFragment = getOrAddFragment(StoreListFragment::class.java,
                TAG_FRAGMENT_STORE_LIST,
                R.id.container, StoreListFragment.getStoreListFragmentArguments(isOrderOnline))
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        searchItem = menu.findItem(R.id.search)
        val gpsMenuItem = menu.findItem(R.id.gps)

        // manage visibility of menu items
        gpsMenuItem.isVisible = search

        // The menu is recreated on every expand or collapse, so this puts the action view back
        // into the state recorded in `search`.
        if (search) {
            searchItem.expandActionView()
        } else {
            searchItem.collapseActionView()
        }

        // Config search view
        val searchView = searchItem.actionView as SearchView
        searchView.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        searchView.isIconfiedByDefault
        searchView.setQueryHint(getString(R.string.search_hint))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                if (!TextUtils.isEmpty(query)) {
                    // The lambda trims leading and trailing characters at or below a space. An
                    // empty query is ignored, and the keyboard stays open.
                    locationSearchByQueryStores(query.trim { it <= ' ' })
                    searchView.hideKeyboard()
                }
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Length is checked before trimming. For example, "caf" (length 3) starts a
                // partial search, and "  a" also passes, searching for "a". Text such as "ca" only
                // puts the fragment into searching mode.
                if (!TextUtils.isEmpty(newText) && newText.length > 2) {
                    storeSearchByQueryPartial(newText.trim { it <= ' ' })
                } else {
                    setSearching(true)
                }
                return true
            }
        })
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                search = true
                setSearching(true)
                title = ""
                invalidateOptionsMenu()
                return true
            }

            // Restores the title that onCreate chose, reading the same intent extra.
            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                search = false
                invalidateOptionsMenu()
                setSearching(false)
                setTitle(if (intent.getBooleanExtra(KEY_ORDER_ONLINE, false)) R.string.title_activity_pick_store else R.string.title_activity_store)
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Consumed here because the item's own action view handles the search.
            R.id.search -> return true
            R.id.gps -> {
                locationSearchStores()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun locationSearchByQueryStores(searchTerm: String) {
        storeListFragment?.searchForStoresWithQuery(searchTerm)
    }

    private fun storeSearchByQueryPartial(searchTerm: String) {
        storeListFragment?.searchForStoresWithPartialQuery(searchTerm)
    }

    private fun setSearching(searching: Boolean) {
        storeListFragment?.setSearching(searching)
    }

    private fun locationSearchStores() {
        storeListFragment?.startSearchingForLocalStores()
    }

    /**
     * Collapsing fires onMenuItemActionCollapse, which resets the flag, the fragment's searching
     * state and the title.
     */
    fun closeSearch() {
        searchItem.collapseActionView()
    }

    override fun getAnalyticsPageType(): SFScreenType {
        return SFScreenType.FIND_STORE
    }

    override fun getAnalyticsPageName(): String {
        return "Find Store Page"
    }

}

/*
 * Sends app analytics to Tealium through one shared instance that is looked up by a fixed id.
 * setUpTealium must run first: it stores the application, creates the instance and records the
 * launch. Every later call reads that stored application to build the shared keys for device, app
 * version and login state. Each track call merges its own data over these shared keys before
 * handing them to Tealium, and the send helpers only build event maps for lists, QR codes and
 * orders. stopTracking destroys the instance, so no tracking should follow it.
 */
package com.evvotor.quickshop.app

import com.evvotor.quickshop.R
import com.evvotor.quickshop.product.db.ProductItem
import com.evvotor.quickshop.project.ProjectModel
import com.evvotor.quickshop.store.StoreModel
import com.tealium.library.Tealium
import java.sql.SQLException
import java.util.LinkedList
import kotlin.properties.Delegates

class TealiumAnalytics {

    companion object {

        /**
         * account and profile are passed to Tealium.Config.create together with the environment
         * string resource.
         */
        private var account : String = "YOUR_TEALIUM_ACCOUNT"
        private var profile : String = "YOUR_TEALIUM_PROFILE"
        private var tealiumInstanceId : String = "1"

        /**
         * Reading application before setUpTealium has run throws IllegalStateException, so every
         * tracking method depends on setup.
         */
        private var application : EvvotorApplication by Delegates.notNull()

        /** Sets up the Tealium instance and counts the launch.
         *  Close it with a call to `stopTracking`.
         */
        fun setUpTealium(app: EvvotorApplication) {
            // Initialize the Tealium Library
            this.application = app
            val config = Tealium.Config.create(this.application, account,
                profile, application.getString(R.string.tealium_environment))
            // The instance is registered under tealiumInstanceId, which trackView and trackEvent
            // later use to find it.
            val tealium = Tealium.createInstance(tealiumInstanceId, config)
            // Must follow instance creation, because the launch count is kept in that instance's
            // persistent data.
            this.incrementLifetimeValue(tealium, "Launches", 1)
            trackEvent("Launch", hashMapOf("autotracked" to false))
        }

        /**
         * Destroy Tealium instance
         */
        fun stopTracking() {
            Tealium.destroyInstance(tealiumInstanceId)
        }

        /**
         * Keys sent with every view and event, built anew on each call
         */
        private fun getSharedKeys() : MutableMap<String, Any> =
            with(application) {
                val map = hashMapOf<String, Any>()
                val userProfile = this.loggedInUser
                val pckInfo = packageManager.getPackageInfo(packageName, 0)
                map["basicLoggedIn"] = if (userProfile == null) "No" else "Yes"
                if (userProfile != null) {
                    // When a user is logged in, id must be non-null, or the !! throws. brand falls
                    // back to an empty string because the map holds no nulls.
                    map["basicUserId"] = userProfile.id!!
                    map["basicCustomerBrand"] = userProfile.brand ?: ""
                }
                map["appVersion"] = pckInfo.versionName
                // versionCode is stored as a number, not as text.
                map["build"] = pckInfo.versionCode
                map["basicDeviceId"] = uid

                map
            }

        /**
         * For views, we send more detailed information
         */
        fun trackView(title : String, screenType : SFScreenType, data : Map<String, Any>?) {
            val sharedKeys = getSharedKeys()
            data?.let {
                // Caller data overrides any shared key with the same name.
                sharedKeys.putAll(it)
            }

            // Set after the merge, so these two keys always win over caller data.
            sharedKeys["basicScreenTitle"] = title
            sharedKeys["basicScreenType"] = screenType.title
            Tealium.getInstance(tealiumInstanceId).trackView(title, sharedKeys)
        }

        /**
         * An Event is just a data object key - value pairs and a string
         */
        fun trackEvent(title: String, data : Map<String, Any>?) {
            val sharedKeys = getSharedKeys()
            data?.let {
                sharedKeys.putAll(it)
            }

            // Same merge as trackView, but with no screen keys added.
            Tealium.getInstance(tealiumInstanceId).trackEvent(title, sharedKeys)
        }

        fun sendQRCodeEvent(title : String, qrCodeString : String) {
            val map = hashMapOf<String, Any>()
            map["basicQRCodeData"] = qrCodeString
            trackEvent(
                title,
                map
            )
        }

        fun sendListItemAddedOrEdited(list: ProjectModel, listItem: ProductItem, isNew: Boolean) {
            val verb = if (isNew) "Added" else "Updated"
            val title = SFScreenType.EDIT_SHOPPING_LIST.title
            val map = hashMapOf<String, Any>().apply {
                this["basicListAction"] = verb
                this["basicListName"] = list.name
                // The name falls back from description to note to an empty string.
                this["basicListItemName"] = listItem.description ?: listItem.note ?: ""
                this["basicListItemSKU"] = listItem.sku ?: ""
                this["basicListItemQuantity"] = listItem.quantity
            }

            trackEvent(
                title,
                map
            )
        }

        fun sendStockCheck(list: ProjectModel, tradeCounter: StoreModel) {
            val title = SFScreenType.SHOPPING_LISTS.title
            val map = hashMapOf<String, Any>().apply {
                // The whole action is one sentence, for example "Stock Check Performed with list
                // Kitchen against Northside".
                val messageString = "Stock Check Performed with list ${list.name} against ${tradeCounter.name}"
                this["basicListAction"] = messageString
            }
            trackEvent(
                title,
                map
            )
        }

        fun sendPurchaseOnline(productList: List<ProductItem>) {
            val currentList = mutableListOf<ProductItem>()
            for (product in productList) {
                // Only products with a valid SKU are reported.
                if (product.isValidSku) currentList.add(product)
            }
            var message = ""
            for (product in currentList) {
                // Entries are appended with no separator, so SKU A1 with quantity 2 and B3 with
                // quantity 1 give "A1: 2B3: 1".
                message += "${product.sku}: ${product.quantity}"
            }
            val map = hashMapOf<String, Any>().apply {
                this["basicProductList"] = message
            }

            trackEvent(
                "Order List Online Page",
                map
            )
        }

        /**
         * Database query failures propagate to the caller as SQLException.
         */
        @Throws(SQLException::class)
        fun sendListStats() {
            val map = hashMapOf<String, Any>()
            val productDao = application.database.productItemDao
            val lists = application.database.projectItemDao.queryForAll()
            map["basicListCount"] = lists.count()
            val allListDetails = LinkedList<Map<String, Any>>()
            for (list in lists) {
                val listDetails = hashMapOf<String, Any>().apply {
                    this["basicListName"] = list.name ?: ""
                    this["basicListDate"] = list.date ?: ""
                }
                // One query per list fetches its items, so the work grows with the number of
                // lists.
                val items = productDao.queryForListId(list.id)
                val allItemMaps = LinkedList<Map<String, Any>>()
                for (item in items) {
                    val itemDetails = hashMapOf<String, Any>().apply {
                        this["basicListItemName"] = item.description ?: item.note ?: ""
                        this["basicListItemSKU"] = item.sku ?: ""
                        this["basicListItemQuantity"] = item.quantity
                    }
                    allItemMaps.add(itemDetails)
                }
                // Each list map carries its items as a nested list of maps under basicListItems.
                listDetails["basicListItems"] = allItemMaps
                allListDetails.add(listDetails)
            }
            map["basicLists"] = allListDetails

            trackEvent(
                "Lists Analytics",
                map
            )
        }

        fun incrementLifetimeValue(tealium : Tealium, key : String, value : Int) {
            val persistentDataSource = tealium.dataSources.persistentDataSources
            // A missing key reads as 0, so the first launch stores 1; a stored 4 with value 1
            // becomes 5. apply writes the new value asynchronously.
            val lifetimeValue = persistentDataSource.getInt(key, 0)
            persistentDataSource.edit().putInt(key, lifetimeValue + value).apply()
        }
    }
}

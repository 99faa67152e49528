/*
 * Lists the app's screens, each with the readable name that analytics reports. TealiumAnalytics
 * sends the title as basicScreenType when tracking a view. It also uses the titles of
 * EDIT_SHOPPING_LIST and SHOPPING_LISTS as event titles, so changing a title changes what the
 * analytics data records.
 */
package com.evvotor.quickshop.app

/**
 * Screen identities, with the names reported to Tealium
 */
enum class SFScreenType(val title: String) {
    WELCOME("Welcome Page"),
    HOME("Home Page"),
    FIND_STORE("Find Store Page"),
    WEB_BASKET("Transfer Web Basket"),
    IN_STORE_QR_CODE("Instore Ordering QR Code"),
    MESSAGE("Messages List Page"),
    OFFER_DETAIL("Offers Detail Page"),
    NON_OFF_DETAIL("Message Detail Page"),
    CATALOGUES("Catalogues Homepage"),
    CATALOGUE_PAGE("Catalogue Open"),
    PRODUCT("Product Page"),
    CATALOGUE_INDEX("Catalogue Index Page"),
    CATALOGUE_CATEGORIES("Catalogue Categories Page"),
    CATALOGUE_SEARCH("Catalogue Search Page"),
    CHOOSE_LIST("Choose a List Page"),
    SHOPPING_LISTS("Shopping Lists Page"),
    SHOPPING_LIST_DETAIL("Shopping List Details Page"),
    NEW_SHOPPING_LIST("Create New Shopping List Page"),
    EDIT_SHOPPING_LIST("Shopping List Add/Edit Item Page"),
    MANAGE_LIST("Manage Lists Page"),
    STORE_MAP("Store Map Page"),
    VIDEO("Video Web Page"),
    HELP("Help Page"),
    FAQ("FAQ Page"),
    NAVIGATION("Navigation Menu Page"),
    SHOP_ONLINE("Shop Online Page"),
    MAINTENANCE("Offline maintenance Page")

}

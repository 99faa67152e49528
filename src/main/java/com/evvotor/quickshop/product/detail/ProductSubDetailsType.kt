/*
 * Selects which sub-details screen ProductSubDetailsActivity shows: reviews, or questions and
 * answers.
 */
package com.evvotor.quickshop.product.detail

enum class ProductSubDetailsType {
    REVIEWS,
    Q_AND_A,
}

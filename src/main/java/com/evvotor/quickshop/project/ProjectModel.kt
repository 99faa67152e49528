/*
 * Wraps a ProjectItem with its ProductItem list and derives counts of complete products versus
 * products missing info. Equality and hashing use only the project id, while ordering uses the
 * modified timestamp, so two models can compare as 0 yet be unequal.
 */
package com.evvotor.quickshop.project

import com.evvotor.quickshop.product.db.ProductItem
import com.evvotor.quickshop.project.db.ProjectItem

/**
 * Model used to represent a {@link ProjectItem} and
 * all its corresponding {@link ProductItem} in the list.
 */
class ProjectModel @JvmOverloads constructor(
    val projectItem: ProjectItem,
    val products: List<ProductItem>,
    var name: String = projectItem.name
) : Comparable<ProjectModel> {

    var isProductListExpanded: Boolean = false

    val id = projectItem.id

    val dateCreated: String = projectItem.date

    var completedProductCount: Int = 0
        get() {
            // The backing field is never used; each read re-filters the products. For example,
            // with three products where two pass the sku check with quantities 2 and 0 and one
            // fails, completed is 1, missing is 2 and isShouldDisplayMissingInfo is true.
            val completedProducts = products.filter { product ->
                (ProductItem.isInputProductCode(product.sku)
                        && product.quantity > 0)
            }
            return completedProducts.count()
        }
        private set

    var totalProductQuantity: Int = 0
        get() = products.size
        private set

    val isShouldDisplayMissingInfo: Boolean
        get() {
            return (totalProductQuantity - completedProductCount) > 0
        }

    val missingInfoCount: Int
        get() = totalProductQuantity - completedProductCount

    private val modifiedTimeStamp: Long = projectItem.modifiedTimeStamp

    override
    /**
     * Only the id is compared, so models with different names or products are equal if they share
     * an id.
     */
    fun equals(o: Any?): Boolean {
        // Self check.
        if (this === o) {
            return true
        }
        // Null and type check.
        if (o !is ProjectModel) {
            return false
        }
        // Property comparison
        return id == o.id
    }

    override
    fun hashCode() = id

    override
    /**
     * Sorts ascending, so older items come first: timestamps 100 versus 200 give -1.
     */
    fun compareTo(other: ProjectModel): Int {
        val thisVal = modifiedTimeStamp
        val anotherVal = other.modifiedTimeStamp
        return if (thisVal < anotherVal)
            -1
        else if (thisVal == anotherVal)
            0
        else
            1
    }

    override
    fun toString() = "ProjectModel{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", dateCreated='" + dateCreated + '\'' +
            ", completedProductCount=" + completedProductCount +
            ", modifiedTimeStamp=" + modifiedTimeStamp +
            ", productListExpanded=" + isProductListExpanded +
            ", projectItem=" + projectItem +
            ", products=" + products +
            '}'
}

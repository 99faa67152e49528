/*
 * Gson model of the offline config, holding the texts for the offline screen and a time window
 * that isOfflineMode checks against the current time.
 */
package com.evvotor.quickshop.offline

import com.google.gson.annotations.SerializedName
import java.util.Date
import kotlin.jvm.JvmField
import org.joda.time.DateTime

data class OfflineConfigResponse(
    @SerializedName("heading") @JvmField val heading: String? = "",
    @SerializedName("description") @JvmField val description: String? = "",
    @SerializedName("startDateTime") @JvmField val startDateTime: Date? = null,
    @SerializedName("endDateTime") @JvmField val endDateTime: Date? = null
) {
    /**
     * Both bounds are exclusive, and Joda treats a null date as the current time, so a null
     * endDateTime makes this return false.
     */
    fun isOfflineMode(): Boolean {
        val offlineStart = DateTime(startDateTime)
        val offlineEnd = DateTime(endDateTime)
        val currentDate = DateTime()
        return currentDate.isAfter(offlineStart) && currentDate.isBefore(offlineEnd)
    }
}

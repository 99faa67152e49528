/*
 * String resources for a rationale dialog's message and its two button labels.
 */
package com.evvotor.quickshop.app.permissions

import androidx.annotation.StringRes

class PermissionsRational(
    @StringRes val rationalMessageId: Int,
    @StringRes val positiveResId: Int,
    @StringRes val negativeResId: Int
)

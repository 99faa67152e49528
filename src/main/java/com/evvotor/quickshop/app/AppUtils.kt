/*
 * Gathers Android extension helpers used across the app: HTML-to-Spanned conversion, showing and
 * hiding the soft keyboard, window brightness, a connectivity check, number and text formatting,
 * and EditText validation. The helpers keep no state of their own. Each one acts on its receiver
 * and on the system services it reaches through that receiver's Context. The three validators
 * return true when the field passes; otherwise they put an error message, with an optional icon,
 * on the field and return false.
 */
package com.evvotor.quickshop.app

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.evvotor.quickshop.R
import java.util.Locale
import java.util.regex.Pattern

/**
 * On API 24 and above the legacy mode flag is passed explicitly. Older releases only have the
 * one-argument fromHtml, so both branches parse the same HTML.
 */
inline val String.spannedText: Spanned
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(
        this
    )

fun View.showKeyboard() {
    val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_FORCED asks for the keyboard even where the system would not show it implicitly. The
    // view should be attached and focusable for the request to take effect.
    imm.showSoftInput(this, InputMethodManager.SHOW_FORCED)
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses this view's window token, so any view in the same window can close the keyboard.
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

fun Activity.setScreenBrightnessToMax() {
    // 1f is the top of the 0 to 1 screen brightness range.
    setScreenBrightness(1f)
}

fun Activity.setScreenBrightness(value : Float) {
    val window = window
    val layoutAttributes = window.attributes
    layoutAttributes.screenBrightness = value
    // Changes to the layout params only take effect once they are assigned back to the window.
    window.attributes = layoutAttributes
}

val Context.isNetworkAvailable : Boolean get() {
    val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // True when a network is connected or still connecting. With no active network, the first
    // check stops evaluation before isConnectedOrConnecting is read.
    return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isConnectedOrConnecting
}

/**
 * Whole numbers print without decimals and others with one, so 3.0 becomes "3" and 2.5 stays
 * "2.5". Locale.UK fixes the decimal separator as a dot whatever the device locale.
 */
fun Double.format() = when(this) {
    (toLong()).toDouble() -> String.format(Locale.UK, "%d", toLong())
    else -> String.format(Locale.UK, "%.1f", this)
}

fun TextView.setVectorDrawableStart(@DrawableRes start: Int) {
    setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, start), null, null, null)
}

/**
 * Uppercases the first character and every character that follows a space, and lowercases the
 * rest, so "hello wORLD" becomes "Hello World". Spaces are kept as they are.
 */
fun String.toCamelCase() : String {
    val result = StringBuilder()
    this.trim()
    var convertNext = true
    for (i in this.indices) {
        convertNext = if (convertNext) {
            result.append(this[i].uppercaseChar())
            false
        } else if (this[i-1] == ' ') {
            result.append(this[i].uppercaseChar())
            false
        } else {
            result.append(this[i].lowercaseChar())
            false
        }
    }
    return result.toString()
}

// EditText extension to check for valid text
@JvmOverloads
fun EditText.validateNotEmpty(@StringRes emptyErrorId : Int = R.string.validate_field_not_empty,
                              errorIconId : Int? = null) : Boolean {
    val text = this.text.toString()
    var isValid = true
    // Only whitespace counts as empty, because the check trims the text. The returned flag starts
    // true and only this branch clears it.
    if (text.trim().isEmpty()) {
        val errorMsg = context.getString(emptyErrorId)
        if (errorIconId != null) {
            val drawable = ContextCompat.getDrawable(context, errorIconId)
            if (drawable != null) {
                // setError with a drawable needs the drawable's bounds set, so the icon's
                // intrinsic size is used.
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                setError(errorMsg, drawable)
            }
        } else {
            error = errorMsg
        }
        isValid = false
    }
    return isValid
}

@JvmOverloads
fun EditText.validateWithPattern(errorString : String, pattern : Pattern, @DrawableRes errorIconId : Int? = null) =
    if (validateNotEmpty() && pattern.matcher(this.text.toString().trim()).matches()) {
        true
    } else {
        if (errorIconId != null) {
            val drawable = ContextCompat.getDrawable(context, errorIconId)
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                setError(errorString, drawable)
            }
        } else {
            error = errorString
        }

        false
    }

@JvmOverloads
fun EditText.validateConfirmation(confirmationEditText : EditText, errorString: String,
                                  @DrawableRes errorIconId: Int? = null) =
    if (this.text.toString().trim() == confirmationEditText.text.toString().trim()) {
        true
    } else {
        if (errorIconId != null) {
            val drawable = ContextCompat.getDrawable(context, errorIconId)
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                setError(errorString, drawable)
            } else {
                // If the icon cannot be loaded, the message is still shown without it.
                error = errorString
            }
        } else {
            error = errorString
        }

        false
    }

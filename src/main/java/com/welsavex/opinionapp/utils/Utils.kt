package com.welsavex.opinionapp.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.welsavex.opinionapp.R
import com.google.android.material.snackbar.Snackbar
import java.security.MessageDigest
import java.text.NumberFormat

object Utils {

    /**
     * Logos smaller than this, in pixels on either side, are replaced by the panel name.
     */
    private const val MIN_IMAGE_SIZE = 10

    /**
     * A panel logo takes this part of the screen height.
     */
    private const val PANEL_LOGO_SCREEN_FRACTION = 0.1f

    fun isConnectedToNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * SHA-256 of the email, as lower-case hex.
     */
    fun getEmailHash(email: String): String =
            MessageDigest.getInstance("SHA-256").digest(email.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }

    fun getAccessCodeWithHash(code: String, emailHash: String): String = code + emailHash

    fun showKeyboard(view: View, context: Context) {
        view.requestFocus()
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyBoard(activity: Activity, view: View) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showErrorSnackBar(view: View, @StringRes message: Int) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The panel's "#RRGGBB" colour, or colorPrimary when it has none or it can't be read.
     */
    fun getPanelColor(context: Context, color: String?): Int = try {
        Color.parseColor(color)
    } catch (e: Exception) {
        ContextCompat.getColor(context, R.color.colorPrimary)
    }

    fun isImageTooSmall(bitmap: Bitmap): Boolean = bitmap.width < MIN_IMAGE_SIZE || bitmap.height < MIN_IMAGE_SIZE

    /**
     * Scales the logo to its part of the screen height, keeping its proportions.
     */
    fun resizeBitmapForPanel(bitmap: Bitmap, screenHeight: Int): Bitmap {
        val height = (screenHeight * PANEL_LOGO_SCREEN_FRACTION).toInt().coerceAtLeast(1)
        val width = (bitmap.width.toFloat() * height / bitmap.height).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * 0.75 becomes "75%", in the device's number format.
     */
    fun formatToPercentage(fraction: Float): String = NumberFormat.getPercentInstance().format(fraction)
}

/*
 * Converts between pixels and dp by the screen density, dropping any fraction; at density 2.0, 15
 * px gives 7 dp.
 */
package com.welsavex.opinionapp.utils

import android.content.Context

object Extensions {

    fun convertToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).toInt()

    fun convertToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()
}

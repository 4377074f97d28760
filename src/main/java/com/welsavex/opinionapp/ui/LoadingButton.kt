package com.welsavex.opinionapp.ui

import android.content.Context
import android.util.AttributeSet
import com.welsavex.opinionapp.R
import com.google.android.material.button.MaterialButton

/**
 * A button that shows that its request is under way: its label gives way to a loading text and
 * it takes no clicks until hideLoading.
 */
class LoadingButton(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs) {

    private var label: CharSequence? = null

    fun showLoading() {
        if (label == null) {
            label = text
        }
        text = context.getString(R.string.loading)
        isClickable = false
    }

    fun hideLoading() {
        label?.let { text = it }
        label = null
        isClickable = true
    }
}

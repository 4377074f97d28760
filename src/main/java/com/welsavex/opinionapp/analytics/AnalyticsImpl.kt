package com.welsavex.opinionapp.analytics

import android.util.Log

/**
 * Writes each event, with its property when it has one, to the Android log.
 */
class AnalyticsImpl : Analytics {

    override fun trackEvent(event: String) {
        Log.i(TAG, event)
    }

    override fun trackEvent(event: String, key: String, value: String) {
        Log.i(TAG, "$event ($key: $value)")
    }

    companion object {
        const val TAG = "Analytics"
    }
}

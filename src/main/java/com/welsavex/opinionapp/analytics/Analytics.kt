package com.welsavex.opinionapp.analytics

/**
 * Tracks what the user does on each screen.
 */
interface Analytics {

    fun trackEvent(event: String)

    fun trackEvent(event: String, key: String, value: String)
}

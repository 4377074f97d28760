/*
 * Tells analytics when the welcome page's view model is made and each time its log-in button is
 * clicked.
 */
package com.welsavex.opinionapp.ui.welcome

import androidx.lifecycle.ViewModel
import com.welsavex.opinionapp.analytics.Analytics

class WelcomeViewModel(private val analytics: Analytics) : ViewModel() {

    init {
        analytics.trackEvent("Opens Welcome page")
    }

    fun onLogInClick() {
        analytics.trackEvent("Welcome Log in clicked")
    }
}

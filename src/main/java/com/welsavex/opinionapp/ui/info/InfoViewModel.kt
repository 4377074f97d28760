/*
 * Holds the privacy and terms URLs chosen for the device language. Each link click becomes an
 * OpenWebPage state and an analytics event. getUrlsFromPanelList must run before the privacy and
 * terms clicks, or those clicks post a null URL.
 */
package com.welsavex.opinionapp.ui.info

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsavex.opinionapp.analytics.Analytics
import com.welsavex.opinionapp.entities.response.Panel
import java.util.Locale

class InfoViewModel(private val analytics: Analytics) : ViewModel() {

    private var privacyNoticeUrl: String? = null
    private var termsAndConditionsUrl: String? = null
    private var viewState = MutableLiveData<InfoState>()

    val getViewState: LiveData<InfoState>
        get() = viewState

    /**
     * Logs one event per view model instance, and that instance survives configuration changes.
     */
    init {
        analytics.trackEvent("Opens Info page")
    }

    /**
     * Picks the first panel whose isoLangCode contains the device language. For example, language
     * fr with no matching panel falls back to panelList[0], so the list must not be empty.
     */
    fun getUrlsFromPanelList(panelList: ArrayList<Panel>) {
        for (panel in panelList) {
            val deviceLanguage = Locale.getDefault().language

            if (panel.isoLangCode.contains(deviceLanguage)) {
                populateUrls(panel)
                break
            }
        }

        // No panel matched the device language: fall back to the first panel
        if (privacyNoticeUrl.isNullOrEmpty()) {
            // Also runs when the matched panel had a null or empty privacy URL. Both URLs are then
            // replaced with the first panel's.
            populateUrls(panelList[0])
        }
    }

    fun onSupportClick() {
        viewState.postValue(InfoState.OpenWebPage("https://www.panel-app.example/support-faq/"))
        analytics.trackEvent("Opens Support page")
    }

    fun onPrivacyNoticeClick() {
        viewState.postValue(InfoState.OpenWebPage(privacyNoticeUrl))
        analytics.trackEvent("Opens Privacy Notice page")
    }

    fun onTermsAndConditionsClick() {
        viewState.postValue(InfoState.OpenWebPage(termsAndConditionsUrl))
        analytics.trackEvent("Opens Terms and Conditions page")
    }

    fun onEulaClick() {
        viewState.postValue(InfoState.OpenWebPage("https://www.panel-app.example/terms-and-conditions/"))
        analytics.trackEvent("Opens  EULA page")
    }

    private fun populateUrls(panel: Panel) {
        privacyNoticeUrl = panel.privacyNoticeUrl
        termsAndConditionsUrl = panel.termsAndConditionsUrl
    }
}

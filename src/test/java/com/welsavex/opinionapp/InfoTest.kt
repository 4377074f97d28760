/*
 * Checks the info screen: its version text and the pages its four links open. It also checks how
 * the info view model picks the panel whose privacy and terms links it gives, by the device
 * language. The default locale is put back after each test, since setting it affects the whole
 * JVM.
 */
package com.welsavex.opinionapp

import android.widget.TextView
import com.google.gson.Gson
import com.welsavex.opinionapp.entities.response.Panel
import com.welsavex.opinionapp.ui.info.InfoState
import com.welsavex.opinionapp.ui.info.InfoViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class InfoTest : AppTest() {

    /**
     * Read when the test instance is made, before any test changes it.
     */
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun infoShowsTheVersionAndOpensItsLinks() {
        val main = logIn("anna@example.com")
        cards(main)
        shadowOf(main).clickMenuItem(R.id.action_info)
        val info = AppDriver.next(main)
        assertEquals("Version 2.0 (142)", info.findViewById<TextView>(R.id.version).text)

        // The first two links go to fixed pages; the last two come from the logged-in user's
        // panel.
        for ((link, url) in listOf(
            R.id.support to "https://www.panel-app.example/support-faq/",
            R.id.eula to "https://www.panel-app.example/terms-and-conditions/",
            R.id.privacy_notice to "https://northwind.survey-panel.example/en-GB/privacy",
            R.id.terms_conditions to "https://northwind.survey-panel.example/en-GB/terms"
        )) {
            click(info, link)
            // Each click starts a view intent, whose data holds the page URL.
            assertEquals(url, AppDriver.waitFor { shadowOf(info).nextStartedActivity }.dataString)
        }
    }

    /**
     * The first panel in the device language, else the first panel.
     */
    @Test
    fun privacyAndTermsComeFromThePanelInTheDeviceLanguage() {
        val panels = Gson().fromJson(
            """[{"isoLanguagaeCode": "en-GB", "privacyNoticeUrl": "privacy-en"},
                {"isoLanguagaeCode": "de-DE", "privacyNoticeUrl": "privacy-de"},
                {"isoLanguagaeCode": "de-AT", "privacyNoticeUrl": "privacy-at"}]""",
            Array<Panel>::class.java
        ).toCollection(ArrayList())

        // For "de" the German panel listed first wins over de-AT; "fr" matches no panel, so the
        // first one, en-GB, is used.
        for ((language, expected) in listOf("de" to "privacy-de", "fr" to "privacy-en")) {
            Locale.setDefault(Locale(language))
            // A new view model for each locale, with its dependency taken from Koin.
            val viewModel = InfoViewModel(get())
            viewModel.getUrlsFromPanelList(panels)
            viewModel.onPrivacyNoticeClick()
            // Waits until the view state holds a value before reading its link.
            assertEquals(expected, AppDriver.waitFor { viewModel.getViewState.value as InfoState? }.link)
        }
    }
}

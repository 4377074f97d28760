/*
 * Tests of the survey web screen. A survey is taken from the list, and the test then plays the
 * WebView's part by calling the screen's WebViewClient and JavaScript interface through
 * Robolectric shadows. The end page reached decides what follows: complete leads to the success
 * page, quotaFull to an error page, and lateScreenOut just closes. Leaving asks for a decline
 * reason that reaches the server, and the view model's address matching is checked on its own.
 */
package com.welsavex.opinionapp

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welsavex.opinionapp.entities.response.EndPages
import com.welsavex.opinionapp.entities.response.Survey
import com.welsavex.opinionapp.ui.survey.SurveyState
import com.welsavex.opinionapp.ui.survey.SurveyViewModel
import com.welsavex.opinionapp.ui.survey.SurveyWebView
import com.welsavex.opinionapp.ui.survey.error.SurveyErrorActivity
import com.welsavex.opinionapp.ui.survey.success.SurveySuccessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SurveyTest : AppTest() {

    /**
     * Every end page used here sits under this prefix, for example endPage + "complete".
     */
    private val endPage = "https://surveys.survey-panel.example/end/"

    @Test
    fun reachingTheCompletePageLeadsToTheSuccessPage() {
        val survey = openSurvey()
        reachEndPage(survey, endPage + "complete")
        (shadowOf(webView(survey)).getJavascriptInterface("HtmlViewer") as SurveyWebView.SurveyJavaScriptInterface)
                .setHTML("<html><body>Thank you</body></html>")

        val next = AppDriver.waitFor { shadowOf(survey).nextStartedActivity }
        assertEquals(SurveySuccessActivity::class.java.name, next.component!!.className)
        assertEquals(1001L, next.getLongExtra("extra_panelist_id", 0))
        assertTrue(survey.isFinishing)
    }

    @Test
    fun anErrorEndPageShowsItsMessageAndOtherEndPagesClose() {
        val survey = openSurvey()
        reachEndPage(survey, endPage + "quotaFull")
        val error = AppDriver.next(survey)
        assertEquals(SurveyErrorActivity::class.java, error.javaClass)
        assertEquals("This survey has enough answers from people like you.", error.findViewById<TextView>(R.id.error_message).text)
        // Opened straight from an intent whose last argument is null, the error page closes at
        // once.
        assertTrue(AppDriver.open(SurveyErrorActivity.getIntent(error, endPage + "quotaFull", null)).isFinishing)

        val other = openSurvey()
        reachEndPage(other, endPage + "lateScreenOut")
        // An end page that is neither complete nor an error page closes the survey without
        // starting another screen.
        AppDriver.waitFor { other.isFinishing.takeIf { it } }
        assertNull(shadowOf(other).nextStartedActivity)
    }

    @Test
    fun leavingAsksForAReasonAndSendsIt() {
        val survey = openSurvey()
        survey.onBackPressed()
        val dialog = latestDialog() as AlertDialog
        // The first reason in the list is sent as LostInterest along with the decline of rg-101.
        dialog.listView.performItemClick(null, 0, 0)

        AppDriver.waitFor { survey.isFinishing.takeIf { it } }
        assertEquals("rg-101", server.declines.single().respondentGuid)
        assertEquals("LostInterest", server.declines.single().reason)
    }

    /**
     * An end page matches on host and path, the path in any case, whatever its query; an address that
     * can't be read stops the navigation.
     */
    @Test
    fun endPagesMatchOnHostAndPath() {
        val viewModel = SurveyViewModel(get(), get(), get())
        val pages = EndPages(null, null, endPage + "complete", null, null, null, null, null, null, null)
        // Only the complete slot of EndPages is filled, so that is the one page the view model can
        // match.
        viewModel.initSurvey(Survey("rg-1", "s", "https://surveys.survey-panel.example/start/1", pages, 5, "1 EUR", 1, 1, 1, null, null, 1001, null))
        val states = mutableListOf<SurveyState>()
        viewModel.getViewState.observeForever { states.add(it) }

        assertFalse(viewModel.onWebPageChange("https://other.example/end/complete"))
        assertFalse(viewModel.onWebPageChange("https://surveys.survey-panel.example/end/completed"))
        AppDriver.waitFor { true }
        // Neither address matches, one by host and one by path. The only state is the value
        // already held when observing began.
        assertEquals(1, states.size)

        assertFalse(viewModel.onWebPageChange("https://surveys.survey-panel.example/END/Complete?id=7"))
        AppDriver.waitFor { states.takeIf { it.size == 2 } }
        assertSame(SurveyState.EndPage, states.last())

        // True here means the navigation is stopped.
        assertTrue(viewModel.onWebPageChange("not an address"))
        AppDriver.waitFor { states.takeIf { it.size == 3 } }
        assertSame(SurveyState.MalformedPage, states.last())
    }

    /**
     * The invite rg-101 of panel 1001, taken from the survey list.
     */
    private fun openSurvey(): Activity {
        // A second call in the same test keeps the current login and only opens the list again.
        val main = if (storage.accessToken == null) logIn("anna@example.com") else openMain()
        cards(main)[2].findViewById<View>(R.id.button_take).performClick()
        val survey = AppDriver.next(main)
        val start = AppDriver.waitFor { shadowOf(webView(survey)).lastLoadedUrl }
        // The first address the WebView is asked to load, query included.
        assertEquals("https://surveys.survey-panel.example/start/101/rg-101?appType=1&Platform=1&version=142", start)
        return survey
    }

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.web_view)

    /**
     * What the WebView tells the screen's client when a page's link leads to the end page.
     */
    private fun reachEndPage(survey: Activity, url: String) {
        val webView = webView(survey)
        val client = shadowOf(webView).webViewClient
        // The client must leave the end page to the WebView by returning false; only then does
        // onPageFinished report the page as loaded.
        assertFalse(client.shouldOverrideUrlLoading(webView, url))
        AppDriver.waitFor { true }
        client.onPageFinished(webView, url)
    }
}

/*
 * Hosts a survey in a WebView, passes navigation and page events to SurveyViewModel, and reacts to
 * the states it publishes. onCreate sets up the toolbar, subscribes to the view state and then
 * hands the Survey extra to initSurvey. The StartSurvey state clears cookies, configures the
 * WebView and loads the start URL. SurveyCompleted stores the end-page data in the JavaScript
 * bridge and injects script that sends the page HTML back through setHTML to the view model. The
 * finished states open the success or error activity and close this one.
 */
package com.welsavex.opinionapp.ui.survey

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.entities.LeaveSurveyReason
import com.welsavex.opinionapp.entities.response.EndPages
import com.welsavex.opinionapp.entities.response.Survey
import com.welsavex.opinionapp.ui.survey.error.SurveyErrorActivity
import com.welsavex.opinionapp.ui.survey.success.SurveySuccessActivity
import com.welsavex.opinionapp.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_web_view.*

import org.koin.androidx.viewmodel.ext.android.getViewModel

class SurveyWebView : AppCompatActivity() {

    private val viewModel: SurveyViewModel by lazy { getViewModel<SurveyViewModel>() }

    /**
     * Starts true and is set to false on the first onPageFinished, so web_view is made visible
     * only once, when the first page is ready.
     */
    private var surveyLoadingFinished = true

    // The listener is notified when the webpage html is fetched
    private val surveyHTMLWebPageListener = object : SurveyJavascriptListener {
        // This is called from the JavaScript bridge, which Android runs on a WebView thread rather
        // than the main thread.
        override fun receivedHTML(htmlAsString: String?, endPageUrl: String?, endPages: EndPages?) {
            viewModel.onWebPageHTMLLoadingFinished(htmlAsString, endPageUrl, endPages)
        }
    }
    // The JavascriptInterface
    private val surveyJavascriptInterface = SurveyJavaScriptInterface(surveyHTMLWebPageListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        initToolbar()
        initObservers()
        // Observers are registered before initSurvey, so the state it produces reaches this
        // activity.
        getIntentExtra()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = ""
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close)
        }
    }

    private fun getIntentExtra() {
        // If the Survey extra is missing, the activity closes without showing anything.
        if (intent.hasExtra(EXTRA_SURVEY)) {
            viewModel.initSurvey(intent.getSerializableExtra(EXTRA_SURVEY) as Survey)
        } else finish()
    }

    /**
     * Returning false means the framework does no up navigation itself. Whether the survey is left
     * is decided by the view model's LeavingSurvey or CloseSurvey state.
     */
    override fun onSupportNavigateUp(): Boolean {
        viewModel.onBackButtonPress()
        return false
    }

    /**
     * super is not called, so Back never closes the activity directly. It only asks the view
     * model.
     */
    override fun onBackPressed() {
        viewModel.onBackButtonPress()
    }

    private fun onReloadUrlAgain() {
        web_view.reload()
    }

    private fun initObservers() {
        viewModel.getViewState.observe(this, Observer {
            when (it) {
                is SurveyState.StartSurvey -> handleSurveyStarted(it.url) // Starting the survey
                is SurveyState.LeavingSurvey -> showLeavingDialog(it.reasons)
                is SurveyState.FinishedSurvey -> handleSurveyFinished(it)
                is SurveyState.SurveyCompleted -> handleSurveyCompleted(it.url, it.endPages)
                is SurveyState.CloseSurvey -> closeView()
                is SurveyState.MalformedPage -> handleMalformedPage()
                is SurveyState.EndPage -> hideWebView()
            }
        })
    }

    private fun handleSurveyStarted(startUrl: String?) {
        // Clear all cookies before starting a new survey
        CookieManager.getInstance().removeAllCookies(null)

        with(web_view) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The name "HtmlViewer" must match the object called by the script injected in
            // handleSurveyCompleted.
            addJavascriptInterface(surveyJavascriptInterface, "HtmlViewer")
            // For every link navigation, the view model's onWebPageChange result decides whether
            // the WebView follows it.
            webViewClient = object : WebViewClient() {

                // Returning true cancels the navigation
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                        viewModel.onWebPageChange(url)

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    if (surveyLoadingFinished) { // We show the webview when the first page has loaded
                        surveyLoadingFinished = false
                        web_view.visibility = View.VISIBLE
                    }
                    // This runs for every finished page, not only the first.
                    viewModel.onWebPageLoadingFinished()
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // This variant runs for each failed request, so every failure shows a new
                    // indefinite snackbar. Its text depends on whether a network connection
                    // exists.
                    if (!Utils.isConnectedToNetwork(baseContext))
                        showErrorMessage(R.string.error_no_network)
                    else showErrorMessage(R.string.error_general)
                }
            }
            // With a null start URL, nothing is loaded.
            startUrl?.let { loadUrl(it) }
        }
    }

    private fun handleSurveyFinished(state: SurveyState) {
        // Any other end-page state leaves the survey page as it is.
        when (state.endPageState) {
            EndPageState.SUCCESS -> showSuccessPage(state.panelistId)
            EndPageState.ERROR_MESSAGE -> showErrorMessagePage(state.url, state.endPages)
            else -> Unit
        }
    }

    /**
     * The end-page data must be stored before the script runs, so setHTML can forward it together
     * with the HTML. The script wraps innerHTML in html tags because innerHTML leaves out the
     * outer element itself.
     */
    private fun handleSurveyCompleted(url: String?, endPages: EndPages?) {
        // Saving the url and endpages info to the JavascriptInterface
        surveyJavascriptInterface.setSurveyEndPages(url, endPages)
        // Giving the JavascriptInterface the current html of the webpage which will end the survey
        web_view.loadUrl("javascript:HtmlViewer.setHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
    }

    private fun handleMalformedPage() {
        Snackbar.make(web_view_layout,
                getString(R.string.survey_error_action_not_supported), Snackbar.LENGTH_SHORT).show()
    }

    private fun hideWebView() {
        // GONE also removes the view from layout, not just from sight.
        web_view.visibility = View.GONE
    }

    private fun showErrorMessage(message: Int) {
        // The snackbar stays until the user taps "try again", which reloads the page currently in
        // the WebView.
        Snackbar.make(web_view_layout, message, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(this, R.color.colorSnackBarAction))
                .setAction(R.string.error_try_again) {
                    onReloadUrlAgain() // We reload the last visible page
                }
                .show()
    }

    /**
     * Converts each reason's string resource into text, keeping the list order, so a dialog
     * position maps back to a reason by index.
     */
    private fun getLeaveReasonsInArray(reasons: List<LeaveSurveyReason>): Array<String> {
        val list = mutableListOf<String>()
        reasons.forEach { list.add(getString(it.translatedReasonText)) }
        return list.toTypedArray()
    }

    private fun showLeavingDialog(reasons: List<LeaveSurveyReason>?) {
        // If reasons is null, no dialog is shown. The cancel button only dismisses the dialog and
        // tells the view model nothing.
        reasons?.let { reasonList ->
            MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.survey_leave_title)
                    .setItems(getLeaveReasonsInArray(reasonList)) { _, which ->
                        viewModel.onLeaveSurveyReasonClick(LeaveSurveyReason.getAllReasons()[which].backendReasonText)
                    }
                    .setPositiveButton(android.R.string.cancel, null)
                    .show()
        }
    }

    private fun showSuccessPage(panelistId: Long?) {
        // finish follows the new activity so that Back does not return to the finished survey.
        startActivity(SurveySuccessActivity.getIntent(this, panelistId))
        finish()
    }

    private fun showErrorMessagePage(endPageUrl: String?, endPages: EndPages?) {
        startActivity(SurveyErrorActivity.getIntent(this, endPageUrl, endPages))
        finish()
    }

    private fun closeView() {
        finish()
    }

    companion object {
        private const val EXTRA_SURVEY = "extra_survey"

        /**
         * Puts the Survey in as a Serializable extra under EXTRA_SURVEY, which getIntentExtra
         * reads and casts back.
         */
        fun getIntent(context: Context, survey: Survey) = Intent(context, SurveyWebView::class.java)
                .apply { putExtra(EXTRA_SURVEY, survey) }
    }

    // A class to hold the Javascript interface methods
    class SurveyJavaScriptInterface(private val listener: SurveyJavascriptListener) {

        /**
         * These hold the values from setSurveyEndPages until the page script calls setHTML. Before
         * any call, both are null.
         */
        private var endPageUrl: String? = null
        private var endPages: EndPages? = null

        fun setSurveyEndPages(endPageUrl: String?, endPages: EndPages?) {
            this.endPageUrl = endPageUrl
            this.endPages = endPages
        }

        /**
         * The annotation exposes this method to page JavaScript as HtmlViewer.setHTML. The
         * injected script passes the whole document markup.
         */
        @JavascriptInterface
        fun setHTML(html: String?) { // Here we get the full html of a webpage
            listener.receivedHTML(html, endPageUrl, endPages)
        }
    }

    // This listener is notified by the Javascript interface
    interface SurveyJavascriptListener {
        /**
         * The activity implements this to forward the HTML and the stored end-page data to the
         * view model.
         */
        fun receivedHTML(htmlAsString: String?, endPageUrl: String?, endPages: EndPages?)
    }
}

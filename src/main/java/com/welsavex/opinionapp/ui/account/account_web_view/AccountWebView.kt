/*
 * Activity that shows an authenticated account page in a WebView. onCreate hands the intent extras
 * to the view model, which fetches a URL and posts states. The observer maps InitPage to a toolbar
 * title and progress bar, Success to loading the URL, and Error to a snackbar. Load failures
 * inside the WebView are handled separately by its WebViewClient, which offers a retry that
 * reloads the page. The progress bar shown on InitPage is hidden when a page finishes loading or
 * when a fetch error arrives.
 */
package com.welsavex.opinionapp.ui.account.account_web_view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.utils.Utils
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_web_view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class AccountWebView : AppCompatActivity() {

    companion object {
        /**
         * Keys shared by getIntent, which writes them, and init, which reads them back.
         */
        private const val EXTRA_WEB_TYPE = "extra_web_type"
        private const val EXTRA_PANEL_NAME = "extra_panel_name"
        private const val EXTRA_PANELIST_ID = "extra_panelist_id"

        /**
         * The enum is stored as a Serializable extra. A null panelName or panelistId is still put
         * under its key, so hasIntentExtras counts it as present.
         */
        fun getIntent(
            context: Context,
            panelName: String?,
            panelistId: String?,
            accountWebType: AccountWebType
        ): Intent {
            val intent = Intent(context, AccountWebView::class.java)
            intent.putExtra(EXTRA_PANEL_NAME, panelName)
            intent.putExtra(EXTRA_PANELIST_ID, panelistId)
            intent.putExtra(EXTRA_WEB_TYPE, accountWebType)
            return intent
        }
    }

    /**
     * Resolved through Koin and kept across configuration changes, so a fetched state is not
     * requested again on rotation.
     */
    private val viewModel: AccountWebViewModel by viewModel()

    /**
     * The close icon finishes the screen outright instead of stepping back through web history.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        init()
    }

    override fun onBackPressed() {
        if (web_view.canGoBack()) {
            web_view.goBack()
            // Leave the screen once the web history is exhausted
            if (!web_view.canGoBack()) super.onBackPressed()
        } else super.onBackPressed()
    }

    /**
     * initView runs before the observer is registered. This is fine because LiveData keeps the
     * latest value and delivers it to an observer that subscribes later.
     */
    private fun init() {
        // All three extras are required. Without them, no request is made and the screen shows
        // only the toolbar.
        if (hasIntentExtras()) {
            // The cast throws if the extra is missing or is not an AccountWebType.
            val type = intent.getSerializableExtra(EXTRA_WEB_TYPE) as AccountWebType
            val panelName = intent.getStringExtra(EXTRA_PANEL_NAME)
            val panelistId = intent.getStringExtra(EXTRA_PANELIST_ID)
            viewModel.initView(type, panelName, panelistId)
        }
        initToolbar()
        initObservers()
        initWebView()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            // The title is cleared so that nothing shows until an InitPage state supplies one.
            it.title = ""
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_close)
        }
    }

    private fun initObservers() {
        // The activity is the lifecycle owner, so states arrive only while it is started.
        viewModel.getViewState.observe(this, Observer {
            when (it) {
                is AccountWebState.InitPage -> initPage(it.titleText, it.titleRes)
                is AccountWebState.Success -> loadUrl(it.url)
                is AccountWebState.Error -> handleErrors(it.error)
            }
        })
    }

    private fun initWebView() {
        // These settings are applied in onCreate. That is before the main-thread delivery of any
        // posted Success, and so before the first loadUrl.
        web_view.settings.javaScriptEnabled = true
        web_view.settings.domStorageEnabled = true
        web_view.webViewClient = object : WebViewClient() {
            // This overload is also called for failed subresources, not only the main page. The
            // current connectivity check decides between the no-network message and the general
            // one.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (!Utils.isConnectedToNetwork(baseContext)) {
                    showErrorMessageWithTryAgain(R.string.error_no_network)
                } else {
                    showErrorMessageWithTryAgain(R.string.error_general)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Hides the progress bar that initPage showed.
                progress_bar.hide()
            }
        }
    }

    /**
     * WEBSITE supplies titleText (the panel name), and PROFILE and REWARD supply titleRes. If both
     * were set, titleRes would win because it is applied second.
     */
    private fun initPage(titleText: String?, @StringRes titleRes: Int?) {
        progress_bar.show()
        titleText?.let {
            supportActionBar?.title = it
        }
        titleRes?.let {
            supportActionBar?.title = getString(it)
        }
    }

    private fun loadUrl(url: String?) {
        // The WebView is made visible here, once a URL has arrived.
        web_view.visibility = View.VISIBLE
        web_view.loadUrl(url)
    }

    /**
     * A null error only hides the progress bar and shows no message.
     */
    private fun handleErrors(error: AccountWebError?) {
        progress_bar.hide()
        error?.let {
            when (it) {
                AccountWebError.ERROR_API_CALL_FAILED -> showApiCallFailed()
                AccountWebError.ERROR_NETWORK_FAILED -> showNoNetwork()
            }
        }
    }

    /**
     * The indefinite snackbar stays until its action is tapped or it is dismissed. Retry reloads
     * the WebView's current page rather than asking the view model for a new URL.
     */
    private fun showErrorMessageWithTryAgain(message: Int) {
        Snackbar.make(web_view_layout, message, Snackbar.LENGTH_INDEFINITE)
            .setActionTextColor(ContextCompat.getColor(this, R.color.colorSnackBarAction))
            .setAction(R.string.error_try_again) {
                web_view.reload()
            }
            .show()
    }

    private fun showApiCallFailed() {
        // Unlike WebView load errors, failures in fetching the URL get no retry action.
        Utils.showErrorSnackBar(web_view_layout, R.string.error_general_later)
    }

    private fun showNoNetwork() {
        Utils.showErrorSnackBar(web_view_layout, R.string.error_no_network)
    }

    /**
     * Only the presence of each key is checked; the values may still be null.
     */
    private fun hasIntentExtras() : Boolean {
        return intent.hasExtra(EXTRA_WEB_TYPE) && intent.hasExtra(EXTRA_PANEL_NAME) && intent.hasExtra(EXTRA_PANELIST_ID)
    }
}

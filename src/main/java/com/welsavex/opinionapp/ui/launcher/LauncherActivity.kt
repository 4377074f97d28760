/*
 * Acts as the entry screen that decides where the user goes on launch: it passes the launch intent
 * to LauncherViewModel and reacts to each LauncherState the view model emits. Observers are set up
 * in onCreate before the intent is read, so the states posted by the launch request reach the
 * handlers here. Loading shows the progress bar. NoToken, Success and token-invalid errors open
 * another screen and finish this one. Network and API errors show a snackbar whose retry action
 * restarts the view model's launch flow.
 */
package com.welsavex.opinionapp.ui.launcher

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.messaging.MessagingService
import com.welsavex.opinionapp.ui.main.MainActivity
import com.welsavex.opinionapp.ui.welcome.WelcomeActivity
import com.google.android.material.snackbar.Snackbar
import org.koin.androidx.viewmodel.ext.android.viewModel

class LauncherActivity : AppCompatActivity() {

    private val viewModel: LauncherViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        initObservers()
        getIntentData()
    }

    /**
     * An intent URI with a code query parameter takes the email-link path, and the return inside
     * let leaves the method so onOpenApp is not also called. A URI without that parameter, or no
     * URI at all, falls through to the normal launch with any survey id from the extras.
     */
    private fun getIntentData() {
        if (intent.data != null) {
            intent.data?.getQueryParameter("code")?.let { code ->
                viewModel.onOpenAppFromEmail(code)
                return
            }
        }
        viewModel.onOpenApp(getSurveyIdFromExtra())
    }

    /**
     * Returns null when the intent has no extras or the survey id key is absent, which later leads
     * to a plain Success and the ordinary main screen.
     */
    private fun getSurveyIdFromExtra(): String? {
        intent.extras?.let {
            return it.getString(MessagingService.NOTIFICATION_SURVEY_ID_KEY)
        }
        return null
    }

    private fun initObservers() {
        viewModel.getViewState.observe(this, Observer {
            when (it) {
                is LauncherState.Loading -> handleLoading()
                is LauncherState.NoToken -> handleNoToken()
                is LauncherState.Success -> handleSuccess(it.surveyId)
                is LauncherState.Error -> handleError(it.error)
            }
        })
    }

    private fun handleLoading() {
        showLoading()
    }

    private fun handleNoToken() {
        hideLoading()
        openWelcomePage()
    }

    private fun handleSuccess(surveyId: String?) {
        hideLoading()
        if (surveyId != null) {
            openMainPageThroughNotification(surveyId)
        } else {
            openMainPage()
        }
    }

    /**
     * A null error only hides the progress bar.
     */
    private fun handleError(error: LauncherStateError?) {
        hideLoading()
        error?.let {
            when (it) {
                LauncherStateError.ERROR_NETWORK_FAILED -> showNoNetwork()
                LauncherStateError.ERROR_API_CALL_FAILED -> showApiCallFailed()
                LauncherStateError.ERROR_TOKEN_INVALID -> openWelcomePage()
            }
        }
    }

    /**
     * The indefinite snackbar stays until its action is pressed. Retrying posts Loading again and
     * reruns the launch from stored refresh tokens.
     */
    private fun showApiCallFailed() {
        Snackbar.make(findViewById<ConstraintLayout>(R.id.launcher_view), R.string.error_general, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(this, R.color.colorSnackBarAction))
                .setAction(R.string.error_try_again) {
                    viewModel.retryToOpenApp()
                }
                .show()
    }

    private fun showNoNetwork() {
        Snackbar.make(findViewById<ConstraintLayout>(R.id.launcher_view), R.string.error_no_network, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(this, R.color.colorSnackBarAction))
                .setAction(R.string.error_try_again) {
                    viewModel.retryToOpenApp()
                }
                .show()
    }

    private fun showLoading() {
        findViewById<ContentLoadingProgressBar>(R.id.progress_bar).show()
    }

    private fun hideLoading() {
        findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()
    }

    /**
     * Calling finish after startActivity removes the launcher from the back stack, so pressing
     * back does not return to this screen.
     */
    private fun openWelcomePage() {
        startActivity(WelcomeActivity.getIntent(this))
        finish()
    }

    private fun openMainPage() {
        startActivity(MainActivity.getIntent(this))
        finish()
    }

    private fun openMainPageThroughNotification(surveyId: String) {
        startActivity(MainActivity.getNotificationIntent(this, surveyId))
        finish()
    }

}

/*
 * Shows a paged list of surveys and drives it from one view-state stream of MainViewModel:
 * loading, success, no surveys, error, or a one-off action. User input from survey cards, the
 * rating dialog and the toolbar goes to the view model, often with the current connectivity flag.
 * The view model answers with an Action state, which this activity turns into navigation or a
 * dialog. onCreate must build the adapter and observers before it asks for the first refresh.
 * Returning from the survey screen triggers another refresh, and a result of RESULT_OK also
 * reports success.
 */
package com.welsavex.opinionapp.ui.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.entities.response.Panel
import com.welsavex.opinionapp.entities.response.Survey
import com.welsavex.opinionapp.ui.AskForRatingDialog
import com.welsavex.opinionapp.ui.account.AccountActivity
import com.welsavex.opinionapp.ui.info.InfoActivity
import com.welsavex.opinionapp.ui.main.MainStateAction.*
import com.welsavex.opinionapp.ui.main.MainStateError.*
import com.welsavex.opinionapp.ui.survey.SurveyWebView
import com.welsavex.opinionapp.utils.Extensions
import com.welsavex.opinionapp.utils.Utils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements the adapter's and the rating dialog's listener interfaces, so survey card buttons and
 * the rating choice call back into this activity, which passes them on to the view model.
 */
class MainActivity : AppCompatActivity(), SurveyAdapter.SurveyListener, AskForRatingDialog.RatingDialogListener {

    companion object {
        /**
         * Limit in dp, not pixels; setSurveyListMaxHeight converts the measured height to dp
         * before comparing it with this value.
         */
        private const val SURVEY_MAX_HEIGHT = 600

        /**
         * Public so the survey screen's result can be matched in onActivityResult; any other
         * request code is left to the superclass.
         */
        const val REQUEST_CODE_SURVEY_SUCCESSFUL = 200

        private const val EXTRA_SURVEY_ID = "extra_survey_id"

        /**
         * NEW_TASK together with CLEAR_TASK removes every activity already in the task, so
         * MainActivity becomes its only entry and Back leaves the app.
         */
        fun getIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }

        /**
         * CLEAR_TOP removes activities above an existing MainActivity in the task. The id is added
         * only when it is non-empty, so showNotificationSurvey's hasExtra check fires only for a
         * usable id.
         */
        fun getNotificationIntent(context: Context, surveyId: String?): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (!surveyId.isNullOrEmpty()) {
                intent.putExtra(EXTRA_SURVEY_ID, surveyId)
            }
            return intent
        }
    }

    private val viewModel: MainViewModel by viewModel()

    /**
     * Nullable until initSurveysList runs, so every later use goes through a safe call.
     */
    private var pagerAdapter: SurveyAdapter? = null


    /**
     * State management
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initToolbar()
        hideLoader()
        initSurveysList()
        initObservers()

        // Observers are registered before this request, so the states it produces reach the
        // handlers.
        viewModel.refreshListOfSurveys()
    }

    override fun onResume() {
        // Connectivity is read again each time the screen comes to the foreground and handed to
        // the view model.
        viewModel.onResume(Utils.isConnectedToNetwork(baseContext))
        super.onResume()
    }


    /**
     * Initialization
     */

    private fun initToolbar() {
        setSupportActionBar(toolbar)

        supportActionBar?.title = getString(R.string.survey_title)
    }

    private fun initSurveysList() {
        pagerAdapter = SurveyAdapter(this, this)

        // getDimension returns pixels as a float; toInt truncates it to the whole-pixel margin the
        // pager expects.
        survey_list_view.pageMargin = baseContext.resources.getDimension(R.dimen.general_padding_small).toInt()
        survey_list_view.adapter = pagerAdapter

        setSurveyListMaxHeight()
    }

    /**
     * If the list of surveys is taller than SURVEY_MAX_HEIGHT dp, we need to set a fix height
     */
    private fun setSurveyListMaxHeight() {
        // Height is only known after layout, so the check runs in a global layout callback. The
        // listener removes itself first, so the resize it may trigger does not run it again; only
        // the first layout is checked. A list measured at 750 dp gets a fixed height of 600 dp
        // converted back to pixels, while one at 500 dp is left unchanged.
        val observer = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                survey_list_view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                if (Extensions.convertToDp(this@MainActivity, survey_list_view.height) > SURVEY_MAX_HEIGHT) {
                    val layoutParams = survey_list_view.layoutParams
                    layoutParams.height = Extensions.convertToPx(this@MainActivity, SURVEY_MAX_HEIGHT)
                    survey_list_view.layoutParams = layoutParams
                }
            }
        }
        survey_list_view.viewTreeObserver.addOnGlobalLayoutListener(observer)
    }

    private fun initObservers() {
        // Observation is tied to this activity's lifecycle, so states arrive only while it is
        // started.
        viewModel.getViewState.observe(this, Observer {
            when (it) {
                is MainState.Loading -> showLoader()

                is MainState.Success -> handleSuccess(it.surveyList, it.shouldSendAdvId)

                is MainState.NoSurveys -> handleNoSurveys(it.shouldSendAdvId)

                is MainState.Error -> handleErrors(it.error)

                is MainState.Action -> handleActions(it)
            }
        })

        viewModel.getShouldShowRatingDialog.observe(this, Observer { shouldShow ->
            if (shouldShow) {
                showAskForRatingDialog()
            }
        })
    }


    /**
     *  Implement Listeners
     */

    override fun onTakeSurvey(survey: Survey) {
        // Connectivity is sampled at click time, so the view model decides with the network state
        // of that moment.
        viewModel.onTakeSurveyClick(survey, Utils.isConnectedToNetwork(baseContext))
    }

    override fun onDeclineSurvey(survey: Survey) {
        viewModel.onDeclineSurveyClick(survey, Utils.isConnectedToNetwork(baseContext))
    }

    override fun onGiveAppRating() {
        viewModel.onGiveAppRatingClick()
    }


    /**
     * Handle View State
     */

    private fun handleSuccess(surveys: List<Survey>?, shouldSendAdvertisingId: Boolean) {
        hideLoader()

        empty_layout.visibility = GONE
        survey_list_view.visibility = VISIBLE

        surveys?.let {
            // A null list leaves the adapter's current content in place, but the list is still
            // made visible; the root view's current height is passed along with the surveys.
            pagerAdapter?.setSurveyList(it, main_view.height)
        }

        // Runs after the adapter has the new list, so the notification's survey id can be resolved
        // to a position.
        showNotificationSurvey()

        if (shouldSendAdvertisingId) {
            getAdvertisingId()
        }
    }

    private fun handleNoSurveys(shouldSendAdvertisingId: Boolean) {
        hideLoader()

        survey_list_view.visibility = GONE
        empty_layout.visibility = VISIBLE

        if (shouldSendAdvertisingId) {
            getAdvertisingId()
        }
    }

    /**
     * A null error still hides the loader but shows no message.
     */
    private fun handleErrors(error: MainStateError?) {
        hideLoader()

        error?.let {
            when (it) {
                ERROR_API_CALL_FAILED_TRY_AGAIN -> showApiCallFailedTryAgain()

                ERROR_API_CALL_FAILED -> showApiCallFailed()

                ERROR_NETWORK_FAILED_TRY_AGAIN -> showNoNetworkTryAgain()

                ERROR_NETWORK_FAILED -> showNoNetwork()
            }
        }
    }

    private fun handleActions(state: MainState.Action) {
        // A null action type does nothing. The survey or panel list carried with an action may be
        // null; each open method then does nothing.
        state.actionType?.apply {
            when (this) {
                ACTION_SURVEY_TAKE -> {
                    openTakingSurveyPage(state.survey)
                }

                ACTION_SURVEY_DECLINE -> {
                    showDeclineSurveyDialog(state.survey)
                }

                ACTION_CLICKED_ACCOUNT -> {
                    openAccountPage()
                }

                ACTION_CLICKED_INFO -> {
                    openInfoPage(state.panelList)
                }

                ACTION_OPEN_GOOGLE_PLAY -> {
                    openGooglePlayPage()
                }
            }
        }
    }


    /**
     * Device ids
     */

    private fun getAdvertisingId() {
        // The advertising ID lookup blocks, so it runs on a new thread. Any exception, such as an
        // unavailable advertising service, is swallowed, and no device ids are registered.
        // registerDeviceIds is called from this background thread.
        Thread(Runnable {
            try {
                val idInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(this@MainActivity)
                viewModel.registerDeviceIds(getAndroidId(), idInfo.id)
            } catch (e: Exception) {
                // Failures are ignored
            }
        }).start()
    }

    /**
     * Lint flags reading ANDROID_ID as a hardware identifier; the annotation silences that
     * warning.
     */
    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        return Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun showNotificationSurvey() {
        // Scrolls to the survey named by the notification only if the adapter finds a position for
        // it. The extra is removed afterwards, so later Success states, such as after a retry, do
        // not jump back to it.
        if (intent.hasExtra(EXTRA_SURVEY_ID)) {
            val surveyId = intent.getStringExtra(EXTRA_SURVEY_ID)
            pagerAdapter?.getSurveyPosition(surveyId.orEmpty())?.let { position ->
                survey_list_view.setCurrentItem(position, true)
            }
            intent.removeExtra(EXTRA_SURVEY_ID)
        }
    }

    /**
     * General error
     */
    private fun showApiCallFailedTryAgain() {
        // An indefinite snackbar stays until the user acts on it or it is dismissed; its action
        // retries the refresh.
        Snackbar.make(main_view, R.string.error_general, Snackbar.LENGTH_INDEFINITE)
            .setActionTextColor(ContextCompat.getColor(this@MainActivity, R.color.colorSnackBarAction))
            .setAction(R.string.error_try_again) {
                viewModel.refreshListOfSurveys()
            }
            .show()
    }

    /**
     * Unlike the try-again variant, this shows the message with no retry action.
     */
    private fun showApiCallFailed() {
        Utils.showErrorSnackBar(main_view, R.string.error_general_later)
    }

    /**
     * No Network
     */
    private fun showNoNetworkTryAgain() {
        Snackbar.make(main_view, R.string.error_no_network, Snackbar.LENGTH_INDEFINITE)
            .setActionTextColor(ContextCompat.getColor(this@MainActivity, R.color.colorSnackBarAction))
            .setAction(R.string.error_try_again) {
                viewModel.refreshListOfSurveys()
            }
            .show()
    }

    private fun showNoNetwork() {
        Utils.showErrorSnackBar(main_view, R.string.error_no_network)
    }

    /**
     * Loader
     */
    private fun showLoader() {
        progress_bar.visibility = VISIBLE
    }

    private fun hideLoader() {
        progress_bar.visibility = GONE
    }

    /**
     * Dialog survey decline
     */
    private fun showDeclineSurveyDialog(survey: Survey?) {
        // A null survey shows nothing. Confirming passes the same survey on to the view model, and
        // cancel only closes the dialog.
        survey?.let {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.survey_decline_header)
                .setMessage("")
                .setPositiveButton(R.string.survey_decline_button) { _, _ ->
                    viewModel.onDeclineSurveyConfirmationClick(it)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Ask for rating dialog
     */
    private fun showAskForRatingDialog() {
        val dialog = AskForRatingDialog(this)
        dialog.show(supportFragmentManager, AskForRatingDialog.DIALOG_TAG)
    }

    /**
     * Open other screens
     */
    private fun openTakingSurveyPage(survey: Survey?) {
        survey?.let {
            // Started for a result so that the return lands in onActivityResult with
            // REQUEST_CODE_SURVEY_SUCCESSFUL.
            startActivityForResult(SurveyWebView.getIntent(this, survey), REQUEST_CODE_SURVEY_SUCCESSFUL)
        }
    }

    private fun openAccountPage() {
        startActivity(AccountActivity.getIntent(this))
    }

    private fun openInfoPage(panelList: List<Panel>?) {
        panelList?.let {
            startActivity(InfoActivity.getIntent(this, it))
        }
    }

    private fun openGooglePlayPage() {
        // Tries the store app's URI scheme first. If no installed app handles it,
        // ActivityNotFoundException is thrown and the same page is opened as a web address
        // instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
        }

    }


    /**
     * Create Toolbar Action
     */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        // Returning true lets the inflated menu be shown.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The two app items return true to mark the click as consumed; every other item goes to
        // the superclass.
        return when (item.itemId) {
            R.id.action_account -> {
                viewModel.onAccountClick()
                true
            }

            R.id.action_info -> {
                viewModel.onInfoClick()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The list is refreshed whatever the outcome, since the survey screen may have changed it;
        // success is reported only for RESULT_OK.
        if (requestCode == REQUEST_CODE_SURVEY_SUCCESSFUL) {
            viewModel.refreshListOfSurveys()

            if (resultCode == Activity.RESULT_OK) {
                viewModel.onSurveySuccessful()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}

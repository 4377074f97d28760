/*
 * Shows the reward and panel branding after a survey succeeds. onCreate hands the panelist id to
 * SurveySuccessViewModel, which loads the panel and posts one state. Success fills in the balance,
 * the logo or name and the colours; Error shows a snackbar. Both the done button and back set
 * RESULT_OK and finish.
 */
package com.welsavex.opinionapp.ui.survey.success

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.entities.response.Panel
import com.welsavex.opinionapp.utils.Utils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.android.synthetic.main.activity_survey_success.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SurveySuccessActivity : AppCompatActivity() {
    companion object {

        private const val EXTRA_PANELIST_ID = "extra_panelist_id"

        /**
         * A null id still puts the key, so getIntentExtra passes on the default -1.
         */
        fun getIntent(context: Context, panelistId: Long?) = Intent(context, SurveySuccessActivity::class.java)
                .apply {
                    putExtra(EXTRA_PANELIST_ID, panelistId)
                    // If the caller was started for a result, that result target moves to this
                    // activity, so RESULT_OK from openMainPage goes back to the caller's starter.
                    addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                }
    }

    private val viewModel: SurveySuccessViewModel by lazy {
        getViewModel<SurveySuccessViewModel>()
    }

    // Picasso holds its target weakly, so the logo's target is kept here until it is called.
    private var logoTarget: Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_success)
        initListeners()
        initObservers()
        getIntentExtra()
    }

    /**
     * Back counts as done, so it returns RESULT_OK rather than a cancel.
     */
    override fun onBackPressed() {
        openMainPage()
    }

    private fun initListeners() {
        button_done.setOnClickListener {
            openMainPage()
        }
    }

    private fun initObservers() {
        viewModel.getViewState.observe(this, Observer<SurveySuccessState> { state ->
            progress_bar.visibility = View.GONE
            when (state) {
                is SurveySuccessState.Success -> handleSuccess(state.panel)
                is SurveySuccessState.Error -> handleError(state.error)
            }
        })
    }

    private fun getIntentExtra() {
        if (intent.hasExtra(EXTRA_PANELIST_ID)) {
            viewModel.onReceivedSurvey(intent.getLongExtra(EXTRA_PANELIST_ID, -1))
        } else {
            finish()
        }
    }

    private fun handleSuccess(panel: Panel?) {
        // A null panel leaves every panel view unchanged.
        panel?.let {
            showRewardAmount(it.balance)
            setPanelLogoOrName(it)
            setPanelColor(it)
        }
    }

    private fun setPanelLogoOrName(panel: Panel) {
        when {
            // A null or empty logo URI skips loading and shows the panel name.
            panel.logoUri.isNullOrEmpty() -> setPanelName(panel)
            else -> Picasso.with(baseContext).load(panel.logoUri).into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    when {
                        // The logo is resized to the root view's height, so it needs a bitmap that
                        // is not too small and a root view that has been laid out; otherwise the
                        // name is shown.
                        bitmap != null && !Utils.isImageTooSmall(bitmap) && survey_success_view.height != 0 -> setPanelLogo(bitmap)
                        else -> {
                            setPanelName(panel)
                        }
                    }
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {
                    setPanelName(panel)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }.also { logoTarget = it })
        }
    }

    private fun setPanelName(panel: Panel) {
        survey_provider_name.text = panel.panelName
        survey_provider_name.visibility = View.VISIBLE
    }

    private fun setPanelLogo(bitmap: Bitmap) {
        survey_provider_logo.visibility = View.VISIBLE
        // Scales the bitmap to the current height of the root view.
        survey_provider_logo.setImageBitmap(Utils.resizeBitmapForPanel(bitmap, survey_success_view.height))
        survey_provider_logo.invalidate()
    }

    private fun setPanelColor(panel: Panel) {
        val color = Utils.getPanelColor(baseContext, panel.panelBackgroundColor)
        header.setTextColor(color)
        button_done.setBackgroundColor(color)
    }

    private fun showRewardAmount(amount: String?) {
        survey_provider.visibility = View.VISIBLE
        balance.text = amount
        balance.visibility = View.VISIBLE
    }

    private fun handleError(error: SurveySuccessStateError?) {
        when (error) {
            // Only network failures get their own message; API failures and a null error get the
            // general one.
            SurveySuccessStateError.ERROR_NETWORK_FAILED -> Utils.showErrorSnackBar(survey_success_view, R.string.error_no_network)
            else -> Utils.showErrorSnackBar(survey_success_view, R.string.error_general)
        }
    }

    private fun openMainPage() {
        setResult(RESULT_OK)
        finish()
    }
}

/*
 * Shows an error message for a survey end page and closes when the done button is tapped. onCreate
 * attaches the observer and the listener before it reads the extras. The message is a string
 * resource id that SurveyErrorViewModel gets from EndPages for the given URL and posts back to
 * this screen.
 */
package com.welsavex.opinionapp.ui.survey.error

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.entities.response.EndPages
import kotlinx.android.synthetic.main.activity_survey_error.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SurveyErrorActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_END_PAGE_URL = "extra_end_page_url"
        private const val EXTRA_END_PAGES = "extra_end_pages"

        /**
         * Both extras are always put, even when null. The activity closes at once if either key is
         * missing or either value is null.
         */
        fun getIntent(context: Context, endPageUrl: String?, endPages: EndPages?) = Intent(context, SurveyErrorActivity::class.java).apply {
            putExtra(EXTRA_END_PAGE_URL, endPageUrl)
            putExtra(EXTRA_END_PAGES, endPages)
        }
    }

    /**
     * Created on first use, in initObserver, through Koin's getViewModel.
     */
    private val viewModel: SurveyErrorViewModel by lazy {
        getViewModel<SurveyErrorViewModel>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_error)
        initObserver()
        initListener()
        getIntentExtra()
    }

    private fun initObserver() {
        viewModel.getViewState.observe(this, Observer<Int> { messageRes ->
            error_message.text = getString(messageRes)
        })
    }

    private fun initListener() {
        button_done.setOnClickListener {
            finish()
        }
    }

    private fun getIntentExtra() {
        // Without both extras, or without a URL or end pages, no message is shown and the screen
        // just closes.
        if (intent.hasExtra(EXTRA_END_PAGE_URL) && intent.hasExtra(EXTRA_END_PAGES)) {
            val endPageUrl = intent.getStringExtra(EXTRA_END_PAGE_URL)
            // The cast is to a nullable type, so a null extra becomes null instead of throwing; a
            // value of another type would still throw ClassCastException.
            val endPages = intent.getSerializableExtra(EXTRA_END_PAGES) as EndPages?
            if (endPageUrl != null && endPages != null) {
                viewModel.onReceivedEndPage(endPageUrl, endPages)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }
}

/*
 * Runs a web-based survey screen and reports every outcome as a SurveyState posted to viewState.
 * initSurvey stores the survey and posts its start URL. The host then reports page changes, load
 * completions and page HTML. A page whose host and path match one of the survey's end pages is
 * remembered, and when loading finishes it is classed as completed, error-message or other, with
 * an analytics event. Declining through a leave reason sends a request, then closes the survey.
 */
package com.welsavex.opinionapp.ui.survey

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.welsavex.opinionapp.analytics.Analytics
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.remote.UserRepository
import com.welsavex.opinionapp.entities.LeaveSurveyReason
import com.welsavex.opinionapp.entities.response.EndPages
import com.welsavex.opinionapp.entities.response.Survey

import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SurveyViewModel(
    private val repository: UserRepository,
    private val storage: LocalStorage,
    private val analytics: Analytics
) : ViewModel() {

    companion object {
        private const val SURVEY_MALFORMED_URL = "survey_malformed_url"
    }

    /**
     * postValue is used throughout, which, unlike setValue, may be called off the main thread, for
     * example from the Retrofit callbacks below.
     */
    private var viewState = MutableLiveData<SurveyState>()

    val getViewState: LiveData<SurveyState>
        get() = viewState

    private var survey: Survey? = null
    /**
     * Set by onWebPageChange and read by onWebPageLoadingFinished. It is never cleared, so each
     * later load finish repeats onSurveyFinished with the same value.
     */
    private var reachedEndPage: String? = null

    fun initSurvey(survey: Survey) {
        this.survey = survey

        // The query string is appended verbatim to startPageUrl.
        val urlWithParams = survey.startPageUrl + "?appType=1&Platform=1&version=142"
        viewState.postValue(SurveyState.StartSurvey(urlWithParams))
    }

    // Returns true only when the loaded URL could not be parsed
    fun onWebPageChange(url: String?): Boolean {
        // A null url posts nothing and returns false.
        url?.let {
            val matchingEndPage = isSurveyUrlEndPage(url)

            if (matchingEndPage != null) {
                return when (matchingEndPage) {
                    SURVEY_MALFORMED_URL -> {
                        viewState.postValue(SurveyState.MalformedPage)
                        true
                    }
                    else -> {
                        reachedEndPage = matchingEndPage
                        viewState.postValue(SurveyState.EndPage)
                        false
                    }
                }
            }
        }

        return false
    }

    fun onWebPageLoadingFinished() {
        reachedEndPage?.let {
            onSurveyFinished(it)
        }
    }

    fun onBackButtonPress() {
        viewState.postValue(SurveyState.LeavingSurvey(LeaveSurveyReason.getAllReasons()))
    }

    fun onLeaveSurveyReasonClick(reason: String) {
        declineSurveyWithReason(reason)
        analytics.trackEvent(
            "Decline survey",
            "reason",
            reason
        )
    }

    private fun onSurveyFinished(endPageUrl: String) {
        // With no survey or no endPages, nothing is posted and nothing is tracked.
        survey?.endPages?.let {
            // The complete URL is tested first, so a URL that is also listed as an error page
            // counts as completed.
            if (isSurveyCompleted(endPageUrl, it)) {
                onSurveyCompleted(endPageUrl, it)
            } else if (isSurveyFinishedWithErrorMessage(endPageUrl, it)) {
                onFinishSurveyWithErrorMessage(endPageUrl, it)
            } else {
                onFinishSurveyOnError()
            }

            // Tracked in all three branches, after the state is posted.
            analytics.trackEvent(
                "Finish survey",
                "end_page",
                it.getEndPageType(endPageUrl)
            )
        }
    }

    private fun onFinishSurveyWithErrorMessage(endPageUrl: String, endPages: EndPages) {
        viewState.postValue(SurveyState.FinishedSurvey(
            state = EndPageState.ERROR_MESSAGE,
            endUrl = endPageUrl,
            pages = endPages
        ))
    }

    private fun onFinishSurveyOnError() {
        viewState.postValue(SurveyState.CloseSurvey)
    }

    private fun onSurveyCompleted(endPageUrl: String, endPages: EndPages) {
        viewState.postValue(SurveyState.SurveyCompleted(endPageUrl, endPages))
    }

    fun onWebPageHTMLLoadingFinished(html: String?, endPageUrl: String?, endPages: EndPages?) {
        // Only HTML containing the phrase is an error. A null page counts as success, and an error
        // with a null url or null pages posts nothing.
        if (html != null && html.contains("An error has occurred")) {
            if (endPageUrl != null && endPages != null) {
                onFinishSurveyWithErrorMessage(endPageUrl, endPages)
            }
        } else {
            onSurveyFinishedSuccessfully()
        }
    }

    private fun onSurveyFinishedSuccessfully() {
        viewState.postValue(SurveyState.FinishedSurvey(
            state = EndPageState.SUCCESS,
            id = survey?.panelistId
        ))
    }

    private fun declineSurveyWithReason(reason: String) {
        // Without a token or respondentGuid, no request is sent and no CloseSurvey is posted.
        storage.accessToken?.let { token ->
            survey?.respondentGuid?.let { guid ->
                repository.declineSurveyWithReason(
                    token,
                    guid,
                    survey!!.panelistId,
                    reason,
                    object : Callback<Boolean> {
                        // Failure and response both close the survey. The Boolean body is never
                        // read.
                        override fun onFailure(call: Call<Boolean>, t: Throwable) {
                            viewState.postValue(SurveyState.CloseSurvey)
                        }

                        override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
                            viewState.postValue(SurveyState.CloseSurvey)
                        }
                    }
                )
            }
        }
    }

    private fun isSurveyUrlEndPage(url: String): String? {
        // A MalformedURLException from the loaded url, or from any end page reached in the loop,
        // returns the marker instead.
        return try {
            val currentUrl = URL(url)
            survey?.endPages?.let { endPages ->
                endPages.getEndPagesList().forEach {
                    if (it != null) {
                        val endPage = URL(it)

                        if (areUrlHostsMatching(currentUrl, endPage) && areUrlPathsMatching(currentUrl, endPage)) {
                            return endPage.toString()
                        }
                    }
                }
            }

            return null
        } catch (e: MalformedURLException) {
            SURVEY_MALFORMED_URL
        }
    }

    private fun areUrlHostsMatching(firstUrl: URL, secondURL: URL): Boolean {
        // Hosts are compared as exact strings, while paths are lowercased first.
        return firstUrl.host == secondURL.host
    }

    private fun areUrlPathsMatching(firstUrl: URL, secondURL: URL): Boolean {
        // Locale.ENGLISH keeps the lowercasing the same whatever the device locale is.
        return firstUrl.path.toLowerCase(Locale.ENGLISH) == secondURL.path.toLowerCase(Locale.ENGLISH)
    }

    private fun isSurveyCompleted(endPageUrl: String, endPages: EndPages): Boolean {
        // This is plain string equality, so it holds when the matched end-page entry's URL string
        // equals completeUrl.
        return endPageUrl == endPages.completeUrl
    }

    private fun isSurveyFinishedWithErrorMessage(endPageUrl: String, endPages: EndPages): Boolean {
        return endPages.isErrorEndPageUrl(endPageUrl)
    }
}

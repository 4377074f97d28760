/*
 * Drives the main screen by loading the user's panels and surveys through UserRepository
 * callbacks, filtering and sorting them, and publishing each outcome as a MainState on one
 * LiveData. Clicks become Action or Error states, but taking an opportunity or declining an invite
 * first needs a server call, and declines then reload the list. panelList caches the panels from
 * the last successful load and gates the info and account clicks. Every update uses postValue, so
 * the repository callbacks can post from any thread, while a second LiveData carries the
 * rating-dialog flag.
 */
package com.welsavex.opinionapp.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsavex.opinionapp.analytics.Analytics
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.remote.UserRepository
import com.welsavex.opinionapp.data.remote.apierror.NoNetworkException
import com.welsavex.opinionapp.entities.request.AcceptSurveyOpportunityRequest
import com.welsavex.opinionapp.entities.request.DeviceIds
import com.welsavex.opinionapp.entities.request.RegisterDeviceIdsRequest
import com.welsavex.opinionapp.entities.response.GetIndividualData
import com.welsavex.opinionapp.entities.response.Panel
import com.welsavex.opinionapp.entities.response.Survey
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainViewModel(
    private val repository: UserRepository,
    private val storage: LocalStorage,
    private val analytics: Analytics
) : ViewModel() {

    /**
     * Only this class posts here, and callers observe it read-only through getViewState.
     */
    private var mutableViewState = MutableLiveData<MainState>()
    val getViewState: LiveData<MainState>
        get() = mutableViewState
    /**
     * Set on every successful load (even an empty one) and cleared on a failed call, so it stays
     * null until a load has succeeded.
     */
    private var panelList: List<Panel>? = null
    /**
     * Starts at false so an observer gets a defined value before onSurveySuccessful ever posts
     * true.
     */
    private var mutableShouldShowRatingDialog = MutableLiveData<Boolean>().apply {
        value = false
    }
    val getShouldShowRatingDialog: LiveData<Boolean>
        get() = mutableShouldShowRatingDialog

    /**
     * Only reports a lost connection; when connected it posts nothing and does not reload.
     */
    fun onResume(isConnectedToNetwork: Boolean) {
        if (!isConnectedToNetwork) {
            mutableViewState.postValue(MainState.Error(MainStateError.ERROR_NETWORK_FAILED_TRY_AGAIN))
        }
    }

    fun refreshListOfSurveys() {
        // Loading is posted first, so the screen shows progress until the asynchronous fetch posts
        // its result.
        mutableViewState.postValue(MainState.Loading)
        getListOfSurveys()
        analytics.trackEvent("Opens Main page")
    }

    fun onInfoClick() {
        // Does nothing until a load has succeeded, and unlike the account click it sends the
        // cached panels along.
        panelList?.let {
            mutableViewState.postValue(MainState.Action(MainStateAction.ACTION_CLICKED_INFO, panels = it))
        }
    }

    fun onAccountClick() {
        if (panelList != null) {
            mutableViewState.postValue(MainState.Action(MainStateAction.ACTION_CLICKED_ACCOUNT))
        }
    }

    /**
     * An opportunity must be accepted on the server to get a startable survey, while an ordinary
     * survey starts directly. The analytics event fires even when offline.
     */
    fun onTakeSurveyClick(survey: Survey, hasInternetConnection: Boolean) {
        if (hasInternetConnection) {
            if (survey.isSurveyOpportunity()) {
                acceptSurveyOpportunity(survey)
            } else {
                startSurvey(survey)
            }
        } else {
            mutableViewState.postValue(MainState.Error(MainStateError.ERROR_NETWORK_FAILED))
        }
        analytics.trackEvent("Take survey")
    }

    /**
     * Only asks the screen to confirm, and the real decline runs in
     * onDeclineSurveyConfirmationClick.
     */
    fun onDeclineSurveyClick(survey: Survey, hasInternetConnection: Boolean) {
        if (hasInternetConnection) {
            mutableViewState.postValue(MainState.Action(MainStateAction.ACTION_SURVEY_DECLINE, actionSurvey = survey))
        } else {
            mutableViewState.postValue(MainState.Error(MainStateError.ERROR_NETWORK_FAILED))
        }
    }

    /**
     * Opportunities are declined locally by surveyId and invites on the server. No connection
     * check is made here.
     */
    fun onDeclineSurveyConfirmationClick(survey: Survey) {
        if (survey.isSurveyOpportunity()) {
            declineSurveyOpportunity(survey)
        } else {
            declineSurveyInvite(survey)
        }
        analytics.trackEvent("Decline ongoing survey", "is_opportunity", survey.isSurveyOpportunity().toString())
    }

    fun onGiveAppRatingClick() {
        mutableViewState.postValue(MainState.Action(MainStateAction.ACTION_OPEN_GOOGLE_PLAY))
    }

    fun onSurveySuccessful() {
        // Storage decides; it is told the prompt was made right after true is posted.
        if (storage.shouldAskForRating()) {
            mutableShouldShowRatingDialog.postValue(true)
            storage.askedForRating()
        }
    }

    /**
     * Without an access token nothing is sent, and a failed call is ignored. A successful one is
     * recorded in storage, which makes shouldSendAdvertisingId return false afterwards.
     */
    fun registerDeviceIds(androidId: String, advertisingId: String) {
        val regDeviceRequest = RegisterDeviceIdsRequest(DeviceIds(androidId, advertisingId))
        val accessToken = storage.accessToken
        if (accessToken != null) {
            repository.registerDeviceIds(accessToken, regDeviceRequest, object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (response.isSuccessful) {
                        storage.sentAdvertisingId()
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                }
            })
        }
    }

    /**
     * With no access token this posts NoSurveys without calling the server, and a non-successful
     * HTTP response also gives NoSurveys.
     */
    private fun getListOfSurveys() {
        val accessToken = storage.accessToken
        if (accessToken != null) {
            repository.getIndividualData(accessToken, object : Callback<GetIndividualData> {
                override fun onResponse(call: Call<GetIndividualData>, response: Response<GetIndividualData>) {
                    if (response.isSuccessful) {
                        // A successful response with a null body posts nothing, so any Loading
                        // state already shown stays.
                        response.body()?.let(::onSuccessfulResponse)
                    } else {
                        mutableViewState.postValue(MainState.NoSurveys())
                    }
                }

                private fun onSuccessfulResponse(individualData: GetIndividualData) {
                    val list = getListOfAllSurveys(individualData)
                    panelList = individualData.panelList
                    if (list.isEmpty()) {
                        mutableViewState.postValue(MainState.NoSurveys(shouldSendAdvertisingId(individualData)))
                        analytics.trackEvent("No surveys available")
                    } else {
                        mutableViewState.postValue(MainState.Success(list, shouldSendAdvertisingId(individualData)))
                    }
                }

                // panelList is cleared so info and account clicks stop working until a reload
                // succeeds.
                override fun onFailure(call: Call<GetIndividualData>, t: Throwable) {
                    panelList = null
                    if (t is NoNetworkException) {
                        mutableViewState.postValue(MainState.Error(MainStateError.ERROR_NETWORK_FAILED_TRY_AGAIN))
                    } else {
                        mutableViewState.postValue(MainState.Error(MainStateError.ERROR_API_CALL_FAILED_TRY_AGAIN))
                    }
                }
            })
        } else {
            mutableViewState.postValue(MainState.NoSurveys())
        }
    }

    /**
     * Skips surveys whose IDs are in the stored decline list and copies each panel's display
     * fields onto its surveys, changing the response objects themselves. For example, panel A
     * holding surveys 1 and 2 with 2 declined yields only survey 1, labelled with A's name and
     * logo.
     */
    private fun getListOfAllSurveys(data: GetIndividualData): List<Survey> {
        val declinedSurveysList: List<Long> = storage.declineSurveysList
        val surveys = mutableListOf<Survey>()
        for (panel in data.panelList) {
            for (survey in panel.surveyList) {
                if (isNotDeclinedSurvey(survey, declinedSurveysList)) {
                    survey.panelName = panel.panelName
                    survey.panelLogoUrl = panel.logoUri
                    survey.panelistId = panel.panelistId
                    survey.panelColor = panel.panelBackgroundColor
                    surveys.add(survey)
                }
            }
        }
        return sortSurveyList(surveys)
    }

    private fun sortSurveyList(surveys: List<Survey>): List<Survey> {
        // The sort is stable, so sortOrder values 3, 1, 3 come out as 1, 3, 3 with the two 3s in
        // their original order.
        return surveys.sortedWith(compareBy { it.sortOrder })
    }

    /**
     * Without an access token nothing is posted, so the click has no visible effect.
     */
    private fun acceptSurveyOpportunity(survey: Survey) {
        val acceptSurveyOpportunityRequest = AcceptSurveyOpportunityRequest(survey)
        val accessToken = storage.accessToken
        if (accessToken != null) {
            repository.acceptSurveyOpportunity(accessToken, acceptSurveyOpportunityRequest, object : Callback<Survey> {
                override fun onResponse(call: Call<Survey>, response: Response<Survey>) {
                    if (response.isSuccessful) {
                        // A null body reaches startSurvey as null and ends as
                        // ERROR_API_CALL_FAILED.
                        startSurvey(getAcceptedSurveyOpportunity(survey, response.body()))
                    } else {
                        mutableViewState.postValue(MainState.Error(MainStateError.ERROR_API_CALL_FAILED))
                    }
                }

                override fun onFailure(call: Call<Survey>, t: Throwable) {
                    if (t is NoNetworkException) {
                        mutableViewState.postValue(MainState.Error(MainStateError.ERROR_NETWORK_FAILED))
                    } else {
                        mutableViewState.postValue(MainState.Error(MainStateError.ERROR_API_CALL_FAILED))
                    }
                }
            })
        }
    }

    /**
     * Gives the server's accepted survey the panel fields that getListOfAllSurveys set on the
     * opportunity, so the started survey shows the same panel.
     */
    private fun getAcceptedSurveyOpportunity(opportunitySurvey: Survey, acceptedSurvey: Survey?): Survey? {
        if (acceptedSurvey != null) {
            acceptedSurvey.panelName = opportunitySurvey.panelName
            acceptedSurvey.panelLogoUrl = opportunitySurvey.panelLogoUrl
            acceptedSurvey.panelistId = opportunitySurvey.panelistId
            acceptedSurvey.panelColor = opportunitySurvey.panelColor
            return acceptedSurvey
        }
        return null
    }

    /**
     * A survey is only startable with a start page URL; a null survey or URL posts an API error
     * instead.
     */
    private fun startSurvey(survey: Survey?) {
        if (survey != null && survey.startPageUrl != null) {
            mutableViewState.postValue(MainState.Action(MainStateAction.ACTION_SURVEY_TAKE, actionSurvey = survey))
        } else {
            mutableViewState.postValue(MainState.Error(MainStateError.ERROR_API_CALL_FAILED))
        }
    }

    /**
     * Requires survey.respondentGuid to be non-null, because the !! throws otherwise. Without an
     * access token nothing happens.
     */
    private fun declineSurveyInvite(survey: Survey) {
        val accessToken = storage.accessToken
        if (accessToken != null) {
            repository.declineSurvey(
                accessToken,
                survey.respondentGuid!!,
                survey.panelistId,
                object : Callback<Boolean> {
                    override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
                        if (isResponseSuccessful(response)) {
                            // Reloads so the declined invite disappears once the server drops it
                            // from the list.
                            mutableViewState.postValue(MainState.Loading)
                            getListOfSurveys()
                        } else {
                            mutableViewState.postValue(
                                MainState.Error(MainStateError.ERROR_NETWORK_FAILED)
                            )
                        }
                    }

                    override fun onFailure(call: Call<Boolean>, t: Throwable) {
                        if (t is NoNetworkException) {
                            mutableViewState.postValue(
                                MainState.Error(MainStateError.ERROR_NETWORK_FAILED)
                            )
                        } else {
                            mutableViewState.postValue(
                                MainState.Error(MainStateError.ERROR_API_CALL_FAILED)
                            )
                        }
                    }

                    private fun isResponseSuccessful(response: Response<Boolean>): Boolean {
                        // A successful HTTP status is not enough, because the body must be exactly
                        // true. A false or null body falls to ERROR_NETWORK_FAILED.
                        return response.isSuccessful && response.body() == true
                    }
                }
            )
        }
    }

    /**
     * The surveyId is stored before the reload, so getListOfAllSurveys filters this survey out; no
     * server call is made.
     */
    private fun declineSurveyOpportunity(survey: Survey) {
        storage.addDeclineSurvey(survey.surveyId)
        mutableViewState.postValue(MainState.Loading)
        getListOfSurveys()
    }

    /**
     * A linear scan over the stored IDs; an empty list keeps every survey.
     */
    private fun isNotDeclinedSurvey(survey: Survey, declinedSurveys: List<Long>): Boolean {
        for (id in declinedSurveys) {
            if (survey.surveyId == id) return false
        }
        return true
    }

    /**
     * True only when storage has no record of a sent ID and the server allows it. The result
     * travels in shouldSendAdvId of Success or NoSurveys.
     */
    private fun shouldSendAdvertisingId(data: GetIndividualData): Boolean {
        return !storage.hasSentAdvertisingId() && data.allowAdvertisingId
    }
}

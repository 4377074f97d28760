/*
 * Fetches the user's individual data with the stored access token and finds the panel whose
 * panelist id matches. It posts Success or Error to the LiveData that the activity observes. A
 * match also marks the survey completed in local storage. A non-successful reply, a failed call or
 * no matching panel posts ERROR_API_CALL_FAILED; a NoNetworkException posts ERROR_NETWORK_FAILED
 * instead.
 */
package com.welsavex.opinionapp.ui.survey.success

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.remote.UserRepository
import com.welsavex.opinionapp.data.remote.apierror.NoNetworkException
import com.welsavex.opinionapp.entities.response.GetIndividualData
import com.welsavex.opinionapp.entities.response.Panel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SurveySuccessViewModel(private val storage: LocalStorage, private val repository: UserRepository) : ViewModel() {

    private var viewState: MutableLiveData<SurveySuccessState> = MutableLiveData()

    val getViewState: LiveData<SurveySuccessState>
        get() = viewState

    fun onReceivedSurvey(panelistId: Long) {
        // With no access token nothing is requested or posted, so the activity's progress bar
        // stays visible.
        storage.accessToken?.let {
            repository.getIndividualData(it, object : Callback<GetIndividualData> {
                override fun onResponse(call: Call<GetIndividualData>, response: Response<GetIndividualData>) {
                    if (response.isSuccessful) {
                        // A successful reply with no body posts nothing.
                        response.body()?.let {
                            findCurrentSurveyPanel(panelistId, it)
                        }
                    } else {
                        viewState.postValue(SurveySuccessState.Error(SurveySuccessStateError.ERROR_API_CALL_FAILED))
                    }
                }

                override fun onFailure(call: Call<GetIndividualData>, t: Throwable) {
                    if (t is NoNetworkException) {
                        viewState.postValue(SurveySuccessState.Error(SurveySuccessStateError.ERROR_NETWORK_FAILED))
                    } else {
                        viewState.postValue(SurveySuccessState.Error(SurveySuccessStateError.ERROR_API_CALL_FAILED))
                    }
                }
            })
        }
    }

    private fun findCurrentSurveyPanel(panelistId: Long, data: GetIndividualData) {
        var shouldReturnError = true
        // Each matching panel is registered. If several match, each posts Success and marks
        // completion again, but LiveData keeps only the last value.
        for (panel in data.panelList) {
            if (panel.panelistId == panelistId) {
                shouldReturnError = false
                registerSuccessfulSurvey(panel)
            }
        }

        if (shouldReturnError) {
            viewState.postValue(SurveySuccessState.Error(SurveySuccessStateError.ERROR_API_CALL_FAILED))
        }
    }

    private fun registerSuccessfulSurvey(panel: Panel) {
        viewState.postValue(SurveySuccessState.Success(panel))
        // The completion flag is set after Success is posted.
        storage.setSurveyCompletedSuccessfully()
    }
}

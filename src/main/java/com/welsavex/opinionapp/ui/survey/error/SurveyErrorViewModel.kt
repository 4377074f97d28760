/*
 * Holds the error message resource id that EndPages picks for an end page URL, and exposes it only
 * as read-only LiveData.
 */
package com.welsavex.opinionapp.ui.survey.error

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsavex.opinionapp.entities.response.EndPages

class SurveyErrorViewModel : ViewModel() {

    private var viewState: MutableLiveData<Int> = MutableLiveData()

    val getViewState: LiveData<Int>
        get() = viewState

    fun onReceivedEndPage(endPageUrl: String, endPages: EndPages) {
        // postValue sets the value later on the main thread.
        viewState.postValue(endPages.getErrorEndPageMessage(endPageUrl))
    }
}

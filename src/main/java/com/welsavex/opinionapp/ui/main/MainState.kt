/*
 * Models each main-screen state as a sealed subclass. Each subclass passes only its own arguments
 * up to the shared base properties, and every other property keeps its default of null or false.
 * Observers can therefore read the base properties without casting.
 */
package com.welsavex.opinionapp.ui.main

import com.welsavex.opinionapp.entities.response.Panel
import com.welsavex.opinionapp.entities.response.Survey

sealed class MainState(
    var surveyList: List<Survey>? = null,
    var panelList: List<Panel>? = null,
    var survey: Survey? = null,
    var shouldSendAdvId: Boolean = false,
    var error: MainStateError? = null,
    var actionType: MainStateAction? = null
) {
    object Loading : MainState()
    data class Success(
        private val list: List<Survey>?,
        private val shouldSendId: Boolean = false
    ) : MainState(surveyList = list, shouldSendAdvId = shouldSendId)

    data class Error(
        private val apiError: MainStateError?
    ) : MainState(error = apiError)

    data class NoSurveys(
        private val shouldSendId: Boolean = false
    ) : MainState(shouldSendAdvId = shouldSendId)

    /**
     * The survey and panels arguments are optional, so for example the account and Google Play
     * actions carry only the action type.
     */
    data class Action(
        private val action: MainStateAction? = null,
        private val actionSurvey: Survey? = null,
        private val panels: List<Panel>? = null
    ) : MainState(actionType = action, survey = actionSurvey, panelList = panels)
}

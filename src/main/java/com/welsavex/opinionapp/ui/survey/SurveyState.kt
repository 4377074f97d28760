package com.welsavex.opinionapp.ui.survey

import com.welsavex.opinionapp.entities.LeaveSurveyReason
import com.welsavex.opinionapp.entities.response.EndPages

/**
 * Each subclass fills only the base fields it passes up, for example LeavingSurvey sets only
 * reasons; the rest stay null. Data subclasses compare by their own constructor values only, so
 * changing the mutable base fields afterwards never affects equals.
 */
sealed class SurveyState constructor(
        var url: String? = null,
        var panelistId: Long? = null,
        var endPages: EndPages? = null,
        var reasons: List<LeaveSurveyReason>? = null,
        var endPageState: EndPageState? = null
) {
    /**
     * State when starting Survey.
     */
    data class StartSurvey(private val startUrl: String?) : SurveyState(startUrl)

    /**
     * State when leaving Survey.
     */
    data class LeavingSurvey(private val leavingReasons: List<LeaveSurveyReason>?) : SurveyState(reasons = leavingReasons)

    /**
     * State when Survey has finished with the given end page state.
     */
    data class FinishedSurvey(private val state: EndPageState?, private val id: Long? = null, private val endUrl: String? = null, private val pages: EndPages? = null) : SurveyState(endUrl, id, pages, endPageState = state)

    /**
     * State when Survey has been completed.
     */
    data class SurveyCompleted(private val endUrl: String? = null, private val pages: EndPages? = null) : SurveyState(url = endUrl, endPages = pages)

    /**
     * State when showing End Page after survey has ended.
     */
    object EndPage : SurveyState()

    /**
     * State when Page is malformed.
     */
    object MalformedPage : SurveyState()

    /**
     * State when panelist has ended survey and we should navigate out of it.
     */
    object CloseSurvey : SurveyState()
}

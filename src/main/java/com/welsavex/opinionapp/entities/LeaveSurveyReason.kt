/*
 * Pairs each reason a user can give for leaving a survey with a display string resource and the
 * text sent to the backend.
 */
package com.welsavex.opinionapp.entities

import com.welsavex.opinionapp.R

enum class LeaveSurveyReason(val translatedReasonText: Int, val backendReasonText: String) {
    LOST_INTEREST(R.string.survey_leave_reason_lost_interest, "LostInterest"),
    SURVEY_BROKEN(R.string.survey_leave_reason_survey_broken, "BrokenSurvey"),
    OTHER_REASON(R.string.survey_leave_reason_other_reason, "Unknown");

    companion object {
        /**
         * Lists all three reasons in declaration order.
         */
        fun getAllReasons(): List<LeaveSurveyReason> =
            listOf(LOST_INTEREST, SURVEY_BROKEN, OTHER_REASON)
    }
}

/*
 * Success carries a panel and no error, and Error carries an error and no panel, so the observer
 * picks a branch by subtype.
 */
package com.welsavex.opinionapp.ui.survey.success

import com.welsavex.opinionapp.entities.response.Panel

sealed class SurveySuccessState(var panel: Panel?, var error: SurveySuccessStateError?) {
    data class Success(private val surveyPanel: Panel?) : SurveySuccessState(surveyPanel, null)
    data class Error(private val apiError: SurveySuccessStateError?) : SurveySuccessState(null, apiError)
}

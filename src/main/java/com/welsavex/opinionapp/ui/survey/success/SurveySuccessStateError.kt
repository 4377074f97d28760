/*
 * Why loading the panel failed; network failures get their own message.
 */
package com.welsavex.opinionapp.ui.survey.success

enum class SurveySuccessStateError {
    ERROR_API_CALL_FAILED,
    ERROR_NETWORK_FAILED
}

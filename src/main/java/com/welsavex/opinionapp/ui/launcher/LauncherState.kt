/*
 * Describes each outcome of the launch flow for the launcher screen.
 */
package com.welsavex.opinionapp.ui.launcher

/**
 * Each subtype passes its own value up, so observers read error and surveyId from the base class.
 */
sealed class LauncherState(var error: LauncherStateError?, var surveyId: String?) {
    object Loading : LauncherState(null,null)
    object NoToken : LauncherState(null,null)
    data class Error(private val apiError: LauncherStateError?) : LauncherState(apiError,null)
    data class Success(private val id: String? = null) : LauncherState(null,id)
}

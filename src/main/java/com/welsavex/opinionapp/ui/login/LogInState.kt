/*
 * Screen states for login; only Error carries a LogInStateError, and the others leave it null.
 */
package com.welsavex.opinionapp.ui.login

sealed class LogInState(var error: LogInStateError? = null) {
    object HideError : LogInState()
    object Loading : LogInState()
    object Success : LogInState()
    object NeedHelp : LogInState()

    data class Error(private val apiError: LogInStateError?) : LogInState(apiError)
}

/*
 * The four failure kinds; the activity maps each to one message.
 */
package com.welsavex.opinionapp.ui.login

enum class LogInStateError {
    ERROR_API_CALL_FAILED,
    ERROR_NETWORK_FAILED,
    ERROR_NO_EMAIL_FOUND,
    ERROR_EMAIL_INVALID
}

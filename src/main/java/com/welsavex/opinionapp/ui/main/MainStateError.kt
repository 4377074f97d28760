/*
 * Lists the error kinds; only survey-list loading uses the TRY_AGAIN ones.
 */
package com.welsavex.opinionapp.ui.main

enum class MainStateError {
    ERROR_API_CALL_FAILED_TRY_AGAIN,
    ERROR_API_CALL_FAILED,
    ERROR_NETWORK_FAILED_TRY_AGAIN,
    ERROR_NETWORK_FAILED
}

/*
 * Separates an unreachable network from a failed API call.
 */
package com.welsavex.opinionapp.ui.account

enum class AccountStateError {
    ERROR_API_CALL_FAILED,
    ERROR_NETWORK_FAILED,
}

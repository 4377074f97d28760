/*
 * Two failure kinds the account web screen reports to the user.
 */
package com.welsavex.opinionapp.ui.account.account_web_view

enum class AccountWebError {
    ERROR_API_CALL_FAILED,
    ERROR_NETWORK_FAILED
}

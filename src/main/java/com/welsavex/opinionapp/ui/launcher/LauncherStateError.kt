/*
 * Lists why a launch attempt failed; the launcher screen reacts differently to each.
 */
package com.welsavex.opinionapp.ui.launcher

enum class LauncherStateError {
    ERROR_API_CALL_FAILED,
    ERROR_NETWORK_FAILED,
    ERROR_TOKEN_INVALID,
}

/*
 * States the view model posts to the activity. Each subclass passes only its own data into the
 * shared base fields and leaves the rest null, so the activity reads just the field matching the
 * subtype.
 */
package com.welsavex.opinionapp.ui.account.account_web_view

import androidx.annotation.StringRes

sealed class AccountWebState(
    var titleText: String?,
    @StringRes var titleRes: Int?,
    var error: AccountWebError?,
    var url: String?
) {

    data class InitPage(
        private var panelName: String? = null,
        @StringRes private var webTitleRes: Int? = null
    ) : AccountWebState(panelName, webTitleRes, null, null)

    data class Error(private val apiError: AccountWebError?) : AccountWebState(null, null, apiError, null)

    data class Success(private val webUrl: String?) : AccountWebState(null, null, null, webUrl)
}

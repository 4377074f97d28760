/*
 * Models the account screen's states as a sealed hierarchy. Each subclass passes its values into
 * the shared nullable base properties, so observers can read panelist, error, urlType, panelistId
 * or panelName straight from AccountState without casting, and the cases that carry no data are
 * singletons.
 */
package com.welsavex.opinionapp.ui.account

import com.welsavex.opinionapp.entities.response.Panel
import com.welsavex.opinionapp.ui.account.account_web_view.AccountWebType

sealed class AccountState(
        var panelist: List<Panel>? = null,
        var panelistId: String? = null,
        var error: AccountStateError? = null,
        var urlType: AccountWebType? = null,
        var panelName: String? = null
) {

    object Loading : AccountState()
    data class Success(private val list: List<Panel>?) : AccountState(panelist = list)
    data class Error(private val apiError: AccountStateError?) : AccountState(error = apiError)
    object NoPanels : AccountState()
    /**
     * Only the values passed here are set on the base; the other properties stay null.
     */
    data class OpenPage(private val type: AccountWebType?, private val name: String? = null, private val id: String? = null) :
            AccountState(panelistId = id, urlType = type, panelName = name)

    object LogOut : AccountState()
}

/*
 * Picks which authenticated page to open; REWARD and PROFILE carry toolbar titles, WEBSITE none.
 */
package com.welsavex.opinionapp.ui.account.account_web_view

import androidx.annotation.StringRes
import com.welsavex.opinionapp.R

enum class AccountWebType(@StringRes var titleRes: Int? = null) {
    WEBSITE,
    REWARD(R.string.account_rewards_title),
    PROFILE(R.string.account_profile_title)
}

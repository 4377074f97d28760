/*
 * Tests of token refresh with access tokens that live one second. An expired token is replaced and
 * the call still succeeds. A refresh the server refuses sends the user to the welcome page and
 * clears the saved login.
 */
package com.welsavex.opinionapp

import com.welsavex.opinionapp.ui.account.AccountActivity
import com.welsavex.opinionapp.ui.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TokenAuthenticatorTest : AppTest() {

    override val accessTokenLifetimeSeconds = 1L

    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheCallRetried() {
        logIn("anna@example.com")
        val expired = storage.accessToken
        // Sleeping 1.5 s outlasts the one-second token, so the account screen's first call carries
        // an expired one.
        Thread.sleep(1500)

        val account = AppDriver.open(AccountActivity.getIntent(RuntimeEnvironment.getApplication()))
        assertEquals(2, cards(account, R.id.panels_list_view).size)
        assertNotEquals(expired, storage.accessToken)
    }

    @Test
    fun aRefusedRefreshLogsOut() {
        storage.setUserEmail("anna@example.com")
        // The server never issued either token, so the refresh fails.
        storage.setTokens("expired", "refresh-the-server-never-gave")

        AppDriver.open(AccountActivity.getIntent(RuntimeEnvironment.getApplication()))
        val welcome = AppDriver.waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        assertNull(storage.getRefreshToken())
        assertNull(storage.getUserEmail())
    }
}

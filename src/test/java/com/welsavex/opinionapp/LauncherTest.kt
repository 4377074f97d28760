/*
 * Checks what the launcher does when the app opens. The email's link logs in, and a saved login is
 * refreshed before the list opens. A refused refresh token logs out, and failed calls offer a
 * retry. A refresh token found only in the KeyStore works as a saved one would.
 */
package com.welsavex.opinionapp

import android.content.Intent
import android.net.Uri
import backend.PanelApiServer
import com.welsavex.opinionapp.data.local.XamarinKeyStore
import com.welsavex.opinionapp.ui.launcher.LauncherActivity
import com.welsavex.opinionapp.ui.main.MainActivity
import com.welsavex.opinionapp.ui.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.security.KeyStore
import javax.crypto.spec.SecretKeySpec

class LauncherTest : AppTest() {

    @Test
    fun theEmailsLinkLogsIn() {
        requestCode("anna@example.com")
        // The link is built as the mail gives it, from the server's link prefix and the mailed
        // code.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(PanelApiServer.LINK + mailedCode()))
        val context = RuntimeEnvironment.getApplication()
        // Resolving through the package manager shows which screen the app's intent filters send
        // the link to.
        link.component = link.resolveActivity(context.packageManager)

        assertEquals(LauncherActivity::class.java.name, link.component!!.className)
        assertEquals(MainActivity::class.java, AppDriver.next(AppDriver.open(link)).javaClass)
        assertEquals("anna@example.com", storage.getUserEmail())
    }

    @Test
    fun reopeningWithASavedLoginRefreshesTheTokenAndOpensTheList() {
        logIn("anna@example.com")
        val accessToken = storage.accessToken

        assertEquals(MainActivity::class.java, AppDriver.launch().javaClass)
        // A different access token shows that opening the app asked the server for a new one.
        assertNotEquals(accessToken, storage.accessToken)
    }

    @Test
    fun aRefusedRefreshTokenLogsOut() {
        storage.setUserEmail("anna@example.com")
        // The server never gave this refresh token, so it refuses it.
        storage.setTokens("access", "refresh-the-server-never-gave")

        assertEquals(WelcomeActivity::class.java, AppDriver.launch().javaClass)
        assertNull(storage.getRefreshToken())
        assertNull(storage.getUserEmail())
    }

    @Test
    fun noNetworkAndFailedCallsOfferARetry() {
        logIn("anna@example.com")
        setNetwork(false)
        val launcher = AppDriver.open(AppDriver.launchIntent())
        waitForText(launcher, "No network connection")

        setNetwork(true)
        // With the network back on but the server stopped, the retry reaches nothing and fails
        // with the general error.
        server.stop()
        click(launcher, R.id.snackbar_action)
        waitForText(launcher, "Something went wrong")
    }

    @Test
    fun aRefreshTokenInTheXamarinKeyStoreIsUsedTheSameWay() {
        logIn("anna@example.com")
        val refreshToken = storage.getRefreshToken()!!
        // Clearing the stored data leaves the KeyStore entry as the only refresh token.
        storage.deleteUserData()
        get<KeyStore>().apply {
            // The KeyStore is loaded first, so setEntry can be called on it; XamarinKeyStore then
            // finds it loaded and keeps the entry.
            load(null)
            setEntry(
                XamarinKeyStore.REFRESH_TOKEN_ALIAS,
                KeyStore.SecretKeyEntry(SecretKeySpec(refreshToken.toByteArray(), "AES")),
                KeyStore.PasswordProtection(XamarinKeyStore.PASSWORD)
            )
        }

        assertEquals(MainActivity::class.java, AppDriver.launch().javaClass)
        // The email is saved again after the launch, though it was cleared before.
        assertEquals("anna@example.com", storage.getUserEmail())
    }
}

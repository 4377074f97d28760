/*
 * Recovers from 401 responses by trading the stored refresh token for a new access token and
 * retrying the failed request with it. OkHttp calls authenticate, which hands off to
 * refreshAccessToken. That method makes the token call, then either saves the tokens and rebuilds
 * the request, or, on a 400, clears user data and starts the welcome screen. A null result tells
 * OkHttp not to retry.
 */
package com.welsavex.opinionapp.data.remote.interceptors

import android.content.Context

import androidx.core.content.ContextCompat

import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.remote.TokenWebService
import com.welsavex.opinionapp.entities.request.UpdateTokenRequest
import com.welsavex.opinionapp.entities.response.GetTokenResponse
import com.welsavex.opinionapp.ui.welcome.WelcomeActivity

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class TokenAuthenticator(
    private val storage: LocalStorage,
    private val webService: TokenWebService,
    private val context: Context
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // Any other status gets null, so OkHttp does not retry.
        return if (response.code == 401) {
            refreshAccessToken(response)
        } else {
            null
        }
    }

    private fun refreshAccessToken(response: Response): Request? {
        val currentRefreshToken = storage.getRefreshToken()

        // Without a stored refresh token no call is made, and the 401 stands.
        if (currentRefreshToken != null) {
            val updateTokenRequest =
                UpdateTokenRequest(currentRefreshToken, storage.getDeviceId())
            // execute() blocks the calling OkHttp thread until the token response arrives.
            val responseStatus: retrofit2.Response<GetTokenResponse> = webService.updateToken(
                updateTokenRequest.refreshToken,
                updateTokenRequest.clientDeviceId,
                updateTokenRequest.clientId,
                updateTokenRequest.clientSecret,
                updateTokenRequest.grantType
            ).execute()

            if (responseStatus.isSuccessful && responseStatus.body() != null) {
                // The old refresh token is saved back unchanged beside the new access token.
                return setNewAccessToken(responseStatus.body()!!.accessToken, currentRefreshToken, response)
            } else if (responseStatus.code() == 400) {
                // Any other failure returns null without logging the user out.
                return logUserOut()
            }
        }
        return null
    }

    private fun setNewAccessToken(
        newAccessToken: String,
        newRefreshToken: String,
        response: Response
    ): Request {
        storage.setTokens(newAccessToken, newRefreshToken)
        // header() replaces an existing Authorization value instead of adding a second one.
        return response.request.newBuilder().header(AUTH, AUTH_BEARER + newAccessToken)
            .build()
    }

    private fun logUserOut(): Request? {
        storage.deleteUserData()
        ContextCompat.startActivity(context, WelcomeActivity.getIntentLogOut(context), null)
        return null
    }

    companion object {
        const val AUTH = "Authorization"
        const val AUTH_BEARER = "Bearer "
    }
}

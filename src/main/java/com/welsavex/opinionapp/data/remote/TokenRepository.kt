/*
 * Adapts the token request objects to the token web service. Each method spreads its request's
 * fields into the service call's separate parameters and enqueues the call, so the result arrives
 * later through the caller's Retrofit callback rather than as a return value. Both methods report
 * a GetTokenResponse and differ only in sending a code or a refresh token.
 */
package com.welsavex.opinionapp.data.remote

import com.welsavex.opinionapp.entities.request.GetTokenRequest
import com.welsavex.opinionapp.entities.request.UpdateTokenRequest
import com.welsavex.opinionapp.entities.response.GetTokenResponse
import retrofit2.Callback

class TokenRepository(private val webService: TokenWebService) {

    fun getToken(getTokenRequest: GetTokenRequest, callback: Callback<GetTokenResponse>) {
        webService
                .getToken(getTokenRequest.code,
                getTokenRequest.clientDeviceId,
                getTokenRequest.clientId,
                getTokenRequest.clientSecret,
                getTokenRequest.grantType)
                .enqueue(callback)
    }

    fun updateToken(updateTokenRequest: UpdateTokenRequest, callback: Callback<GetTokenResponse>) {
        webService
                .updateToken(updateTokenRequest.refreshToken,
                        updateTokenRequest.clientDeviceId,
                        updateTokenRequest.clientId,
                        updateTokenRequest.clientSecret,
                        updateTokenRequest.grantType)
                .enqueue(callback)
    }
}

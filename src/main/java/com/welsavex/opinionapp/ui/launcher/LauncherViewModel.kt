/*
 * Decides at launch whether the user can be signed in, and reports the outcome through viewState
 * as a LauncherState. A normal launch tries a refresh token from LocalStorage, then one from
 * XamarinKeyStore, and renews it through the token service. A launch from an email link instead
 * exchanges the link code for tokens, using the stored email. After a successful token response,
 * the tokens and email are saved, and the user's individual data is fetched in the background to
 * register for push notifications. All results arrive in Retrofit callbacks and are published with
 * postValue.
 */
package com.welsavex.opinionapp.ui.launcher

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsavex.opinionapp.analytics.Analytics
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.local.XamarinKeyStore
import com.welsavex.opinionapp.data.remote.TokenRepository
import com.welsavex.opinionapp.data.remote.UserRepository
import com.welsavex.opinionapp.data.remote.apierror.NoNetworkException
import com.welsavex.opinionapp.entities.request.GetTokenRequest
import com.welsavex.opinionapp.entities.request.PushNotificationsRequest
import com.welsavex.opinionapp.entities.request.UpdateTokenRequest
import com.welsavex.opinionapp.entities.response.GetIndividualData
import com.welsavex.opinionapp.entities.response.GetTokenResponse
import com.welsavex.opinionapp.messaging.TokenHolder
import com.welsavex.opinionapp.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LauncherViewModel(
    private val tokenRepository: TokenRepository,
    private val userRepository: UserRepository,
    private val storage: LocalStorage,
    private val keyStore: XamarinKeyStore,
    private val tokenHolder: TokenHolder,
    private val analytics: Analytics,
) : ViewModel() {

    /**
     * Starts as Loading from init, so an observer attached in onCreate sees the progress state
     * first.
     */
    private var viewState = MutableLiveData<LauncherState>()
    val getViewState: LiveData<LauncherState>
        get() = viewState

    init {
        viewState.postValue(LauncherState.Loading)
    }

    /**
     * Reruns the refresh-token path with no survey id, whichever path the first attempt took.
     */
    fun retryToOpenApp() {
        viewState.postValue(LauncherState.Loading)
        onOpenApp()
    }

    /**
     * The survey id is passed on only with a refresh token from LocalStorage. The keystore
     * fallback calls updateToken without it, so that Success carries no survey id.
     */
    fun onOpenApp(surveyId: String? = null) {
        val refreshToken = storage.getRefreshToken()

        if (refreshToken != null) {
            updateToken(refreshToken, surveyId)
        } else {
            getRefreshTokenFromKeystore()
        }
    }

    /**
     * The code can only be used together with the stored email. Without an email, the flow ends as
     * NoToken and the screen opens the welcome page.
     */
    fun onOpenAppFromEmail(code: String) {
        val userEmail = storage.getUserEmail()
        if (userEmail != null) {
            getToken(code, Utils.getEmailHash(userEmail))
        } else {
            viewState.postValue(LauncherState.NoToken)
        }
    }

    private fun getRefreshTokenFromKeystore() {
        val refreshToken = keyStore.getUserRefreshToken()

        if (refreshToken != null) {
            updateToken(refreshToken)
        } else {
            viewState.postValue(LauncherState.NoToken)
        }
    }

    private fun getToken(code: String, emailHash: String) {
        tokenRepository.getToken(getTokenRequest(code, emailHash), object : Callback<GetTokenResponse> {
            override fun onResponse(call: Call<GetTokenResponse>, response: Response<GetTokenResponse>) {
                if (response.isSuccessful) {
                    onGetTokenSuccess(response.body())
                } else {
                    viewState.postValue(LauncherState.Error(LauncherStateError.ERROR_TOKEN_INVALID))
                }
            }

            override fun onFailure(call: Call<GetTokenResponse>, t: Throwable) {
                showError(t)
            }
        })
    }

    /**
     * The refresh token saved here is the one from this response. Success is posted whether or not
     * the body was null, and a null body only skips saving and the panel fetch.
     */
    private fun onGetTokenSuccess(response: GetTokenResponse?) {
        if (response != null) {
            setUserCredentials(response, response.refreshToken)
        }
        getPanels(response?.accessToken)
        viewState.postValue(LauncherState.Success())
        analytics.trackEvent("Login Code entered via link")
    }

    private fun updateToken(refreshToken: String, surveyId: String? = null) {
        tokenRepository.updateToken(getUpdateTokenRequest(refreshToken), object : Callback<GetTokenResponse> {
            override fun onResponse(call: Call<GetTokenResponse>, response: Response<GetTokenResponse>) {
                if (response.isSuccessful) {
                    // Saves the refresh token that was sent, not any refresh token in the update
                    // response.
                    response.body()?.let { tokenResponse ->
                        setUserCredentials(tokenResponse, refreshToken)
                        getPanels(tokenResponse.accessToken)
                        viewState.postValue(LauncherState.Success(surveyId))
                    }
                } else {
                    checkResponseErrorCode(response)
                }
            }

            override fun onFailure(call: Call<GetTokenResponse>, t: Throwable) {
                showError(t)
            }
        })
    }

    private fun setUserCredentials(getTokenResponse: GetTokenResponse, refreshToken: String?) {
        storage.setTokens(getTokenResponse.accessToken, refreshToken)
        storage.setUserEmail(getTokenResponse.email)
    }

    /**
     * A 400 status drops the session: user data is deleted and NoToken is posted. Any other
     * failure status, such as 401 or 500, posts ERROR_TOKEN_INVALID, which also leads to the
     * welcome page but leaves stored data in place.
     */
    private fun checkResponseErrorCode(response: Response<GetTokenResponse>) {
        if (response.code() == 400) {
            logUserOut()
        } else {
            viewState.postValue(LauncherState.Error(LauncherStateError.ERROR_TOKEN_INVALID))
        }
    }

    private fun logUserOut() {
        storage.deleteUserData()
        viewState.postValue(LauncherState.NoToken)
    }

    /**
     * Never changes viewState. A null access token, a failed call or an empty body only skips
     * notification registration.
     */
    private fun getPanels(accessToken: String?) {
        if (accessToken != null) {
            userRepository.getIndividualData(accessToken, object : Callback<GetIndividualData> {
                override fun onResponse(call: Call<GetIndividualData>, response: Response<GetIndividualData>) {
                    if (response.isSuccessful) {
                        response.body()?.let { individualData ->
                            registerForNotifications(accessToken, individualData)
                        }
                    }
                }

                override fun onFailure(call: Call<GetIndividualData>, t: Throwable) {
                }
            })
        }
    }
    /**
     * Sends the stored registration id, if any, and replaces it with the id the server returns.
     */
    private fun registerForNotifications(accessToken: String, individualData: GetIndividualData) {
        getRegisterForPushNotificationRequest(individualData)?.let { pushNotificationRequest ->
            userRepository.registerForPushNotifications(
                    accessToken,
                    pushNotificationRequest,
                    object : Callback<String> {
                        override fun onResponse(call: Call<String>, response: Response<String>) {
                            if (response.isSuccessful) {
                                response.body()?.let { notificationRegId ->
                                    storage.setRegistrationId(notificationRegId)
                                }
                            }
                        }

                        override fun onFailure(call: Call<String>, t: Throwable) {
                        }
                    })
        }
    }

    private fun getTokenRequest(code: String, emailHash: String): GetTokenRequest = GetTokenRequest(Utils.getAccessCodeWithHash(code, emailHash), storage.getDeviceId())

    private fun getUpdateTokenRequest(refreshToken: String): UpdateTokenRequest = UpdateTokenRequest(refreshToken, storage.getDeviceId())

    /**
     * A NoNetworkException leads to the no-network snackbar, and any other thrown failure leads to
     * the general error.
     */
    private fun showError(t: Throwable) {
        if (t is NoNetworkException) {
            viewState.postValue(LauncherState.Error(LauncherStateError.ERROR_NETWORK_FAILED))
        } else {
            viewState.postValue(LauncherState.Error(LauncherStateError.ERROR_API_CALL_FAILED))
        }
    }

    /**
     * Returns null, which skips registration, when either the stored email or the FCM token from
     * tokenHolder is missing.
     */
    private fun getRegisterForPushNotificationRequest(individualData: GetIndividualData): PushNotificationsRequest? {
        val userEmail = storage.getUserEmail()
        return userEmail?.let { email ->
            tokenHolder.FCMToken?.let { fcmToken ->
                PushNotificationsRequest(
                        email,
                        fcmToken,
                        individualData.panelistIds,
                        storage.getRegistrationId())
            }
        }
    }
}

/*
 * Validates and submits an access code, then stores the returned tokens and reports the outcome as
 * EnterCodeState. A successful login starts a chain of calls that the screen does not wait for:
 * fetch individual data, then register the stored email and FCM token for push notifications.
 * State is published with postValue, so Retrofit callbacks can update it from any thread. Creating
 * the view model logs an analytics event once.
 */
package com.welsavex.opinionapp.ui.enter_code

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsavex.opinionapp.analytics.Analytics
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.remote.TokenRepository
import com.welsavex.opinionapp.data.remote.UserRepository
import com.welsavex.opinionapp.data.remote.apierror.NoNetworkException
import com.welsavex.opinionapp.entities.request.GetTokenRequest
import com.welsavex.opinionapp.entities.request.PushNotificationsRequest
import com.welsavex.opinionapp.entities.response.GetIndividualData
import com.welsavex.opinionapp.entities.response.GetTokenResponse
import com.welsavex.opinionapp.messaging.TokenHolder
import com.welsavex.opinionapp.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EnterCodeViewModel(
    private val tokenRepository: TokenRepository,
    private val userRepository: UserRepository,
    private val storage: LocalStorage,
    private val tokenHolder: TokenHolder,
    private val analytics: Analytics
) : ViewModel() {

    /**
     * Holds no value until the first post, so the screen gets no state until something is
     * submitted or typed.
     */
    private val _viewState = MutableLiveData<EnterCodeState>()
    val getViewState: LiveData<EnterCodeState> = _viewState
    
    /**
     * Starts false so the log-in button is disabled until text is entered.
     */
    private val _buttonEnabledState = MutableLiveData<Boolean>().apply { value = false }
    val getButtonEnabledState: LiveData<Boolean> = _buttonEnabledState

    init {
        analytics.trackEvent("Opens Enter Code page")
    }

    fun onLogInClick(code: String) {
        // Only codes of exactly six characters reach the network. For example, "12345" posts an
        // invalid-code error at once, while "123456" posts Loading and requests a token.
        if (code.length == 6) {
            _viewState.postValue(EnterCodeState.Loading)
            val userEmail = storage.getUserEmail()
            if (userEmail != null) {
                val emailHash = Utils.getEmailHash(userEmail)
                getToken(code, emailHash)
            }
        } else {
            _viewState.postValue(EnterCodeState.Error(EnterCodeStateError.ERROR_CODE_INVALID))
        }
    }

    fun onCodeEntered(accessCode: CharSequence?) {
        // Only the invalid-code error is cleared by typing; network and API errors stay in place
        // until the next state.
        if (_viewState.value?.error == EnterCodeStateError.ERROR_CODE_INVALID) {
            _viewState.postValue(EnterCodeState.Default)
        }
        _buttonEnabledState.postValue(accessCode.toString().isNotEmpty())
    }

    private fun getToken(code: String, emailHash: String) {
        tokenRepository.getToken(getTokenRequest(code, emailHash), object : Callback<GetTokenResponse> {

            override fun onResponse(call: Call<GetTokenResponse>, response: Response<GetTokenResponse>) {
                // Any non-2xx response, whatever its status, is reported to the user as an invalid
                // code.
                if (response.isSuccessful) {
                    onGetTokenSuccess(response.body())
                } else {
                    _viewState.postValue(EnterCodeState.Error(EnterCodeStateError.ERROR_CODE_INVALID))
                }
            }

            override fun onFailure(call: Call<GetTokenResponse>, t: Throwable) {
                // Missing connectivity gets its own message; every other transport or parsing
                // failure is reported as a generic API failure.
                if (t is NoNetworkException) {
                    _viewState.postValue(EnterCodeState.Error(EnterCodeStateError.ERROR_NETWORK_FAILED))
                } else {
                    _viewState.postValue(EnterCodeState.Error(EnterCodeStateError.ERROR_API_CALL_FAILED))
                }
            }
        })
    }

    private fun onGetTokenSuccess(response: GetTokenResponse?) {
        // Tokens are saved first. Success is then posted without waiting for the panel lookup,
        // which keeps running in the background.
        storage.setTokens(response?.accessToken, response?.refreshToken)
        getPanels(response?.accessToken)
        _viewState.postValue(EnterCodeState.Success)
        analytics.trackEvent("Login Code entered manually")
    }

    private fun getPanels(accessToken: String?) {
        // Without an access token, the panel lookup and notification registration are skipped.
        if (accessToken != null) {
            userRepository.getIndividualData(accessToken, object : Callback<GetIndividualData> {

                override fun onResponse(call: Call<GetIndividualData>, response: Response<GetIndividualData>) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            registerForNotifications(accessToken, it)
                        }
                    }
                }

                // Failures here are ignored, so login still counts as successful.
                override fun onFailure(call: Call<GetIndividualData>, t: Throwable) {
                }
            })
        }
    }

    private fun registerForNotifications(accessToken: String, individualData: GetIndividualData) {
        val registerForPushNotificationRequest = getRegisterForPushNotificationRequest(individualData)
        // The request is null when either the stored email or the FCM token is missing, and then
        // no registration call is made.
        if (registerForPushNotificationRequest != null) {
            userRepository.registerForPushNotifications(accessToken, registerForPushNotificationRequest, object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            // The registration id returned by the server is stored and sent with
                            // the next registration request.
                            storage.setRegistrationId(it)
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                }
            })
        }
    }

    /**
     * The code is combined with the email hash through Utils and sent together with the stored
     * device id.
     */
    private fun getTokenRequest(code: String, emailHash: String) =
        GetTokenRequest(Utils.getAccessCodeWithHash(code, emailHash), storage.getDeviceId())

    /**
     * Nested lets yield null when either the email or the FCM token is absent; a missing stored
     * registration id is passed through as is.
     */
    private fun getRegisterForPushNotificationRequest(individualData: GetIndividualData) =
        storage.getUserEmail()?.let { userEmail ->
            tokenHolder.FCMToken?.let { fcmToken ->
                PushNotificationsRequest(
                    userEmail,
                    fcmToken,
                    individualData.panelistIds,
                    storage.getRegistrationId()
                )
            }
        }
}

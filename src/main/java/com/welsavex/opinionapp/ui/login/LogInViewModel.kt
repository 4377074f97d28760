/*
 * Checks the entered email, asks the repository to send an authentication email, and turns each
 * outcome into a LogInState on one LiveData. A second LiveData says whether Continue is enabled.
 * The activity calls onEmailEntered on each keystroke and onContinueClick on submit. Every update
 * after init goes through postValue, so it can be made from callback threads. On success the email
 * is saved to local storage before Success is posted.
 */
package com.welsavex.opinionapp.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.welsavex.opinionapp.analytics.Analytics
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.remote.UserRepository
import com.welsavex.opinionapp.data.remote.apierror.NoNetworkException
import com.welsavex.opinionapp.entities.request.SendAuthenticationEmailRequest
import com.welsavex.opinionapp.utils.validators.EmailValidator

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogInViewModel(
    private val emailValidator: EmailValidator,
    private val repository: UserRepository,
    private val storage: LocalStorage,
    private val analytics: Analytics
) : ViewModel() {

    /**
     * Both are created in init; the view only sees the read-only LiveData getters below.
     */
    private lateinit var viewState: MutableLiveData<LogInState>
    private lateinit var buttonEnabledState: MutableLiveData<Boolean>

    init {
        viewState = MutableLiveData()
        // Starts false so Continue stays disabled until some text is typed.
        buttonEnabledState = MutableLiveData<Boolean>().apply {
            value = false
        }

        // Runs once per ViewModel instance, so a configuration change that keeps the ViewModel
        // does not track the page opening again.
        analytics.trackEvent("Opens Enter email page")
    }

    val getViewState: LiveData<LogInState>
        get(): LiveData<LogInState> = viewState

    val getButtonEnabledState: LiveData<Boolean>
        get(): LiveData<Boolean> = buttonEnabledState

    fun onContinueClick(email: String) {
        if (emailValidator.isEmailValid(email)) {
            // Loading is posted before the request so the activity locks the field; the callback
            // later posts Success or an Error.
            viewState.postValue(LogInState.Loading)
            sendAuthenticationEmail(email)
        } else {
            onEmailNotValid()
        }
    }

    fun onHelpClick() {
        viewState.postValue(LogInState.NeedHelp)
    }

    fun onEmailEntered(email: CharSequence?) {
        // Typing clears only an invalid-email error; network, API and no-panel errors stay. Once
        // HideError is the current value, its null error stops further HideError posts.
        viewState.value?.let {
            if (it.error == LogInStateError.ERROR_EMAIL_INVALID) {
                viewState.postValue(LogInState.HideError)
            }
        }

        // Only emptiness is checked here: "a" enables Continue, and validity is tested on click.
        buttonEnabledState.postValue(email.toString().isNotEmpty())
    }

    private fun onEmailNotValid() {
        viewState.postValue(LogInState.Error(LogInStateError.ERROR_EMAIL_INVALID))
        analytics.trackEvent("Login Email not registered")
    }

    private fun sendAuthenticationEmail(email: String) {
        // The request pairs the email with the device id read from local storage.
        val request = getSendAuthenticationEmailRequest(email)
        repository.sendAuthenticationEmail(request, object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    handleSuccessfulResponse(response)

                } else {
                    handleUnsuccessfulResponse(response)
                }
            }

            private fun handleSuccessfulResponse(response: Response<Int>) {
                // A successful response can still fail: a body of 0 or null gives
                // ERROR_NO_EMAIL_FOUND. For example, a body of 3 stores the email and posts
                // Success.
                if (emailHasPanels(response)) {
                    storage.setUserEmail(email)
                    viewState.postValue(LogInState.Success)

                } else {
                    viewState.postValue(LogInState.Error(LogInStateError.ERROR_NO_EMAIL_FOUND))
                    analytics.trackEvent("Login Email not activated")
                }
            }

            private fun handleUnsuccessfulResponse(response: Response<Int>) {
                // Any other unsuccessful code, such as 500, is reported as a general API failure.
                if (noEmailFound(response)) {
                    viewState.postValue(LogInState.Error(LogInStateError.ERROR_NO_EMAIL_FOUND))
                } else {
                    viewState.postValue(LogInState.Error(LogInStateError.ERROR_API_CALL_FAILED))
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                // Only NoNetworkException gets the network message; every other throwable becomes
                // ERROR_API_CALL_FAILED.
                if (t is NoNetworkException) {
                    viewState.postValue(LogInState.Error(LogInStateError.ERROR_NETWORK_FAILED))
                } else {
                    viewState.postValue(LogInState.Error(LogInStateError.ERROR_API_CALL_FAILED))
                }
            }

            // The body holds the number of panels linked to the email
            private fun emailHasPanels(response: Response<Int>): Boolean {
                // Null and zero both count as no panels; any other value, negatives included,
                // counts as having panels.
                return if (response.body() == null || response.body() == 0) {
                    false
                } else {
                    true
                }
            }

            private fun noEmailFound(response: Response<Int>): Boolean {
                return response.code() == 404
            }
        })
    }

    private fun getSendAuthenticationEmailRequest(email: String) =
        SendAuthenticationEmailRequest(email, storage.getDeviceId())
}

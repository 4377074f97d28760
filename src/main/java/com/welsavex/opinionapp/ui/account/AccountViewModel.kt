/*
 * Drives the account screen by posting AccountState values to a LiveData that the view observes,
 * and exposes the stored email the same way. Page-opening actions check connectivity first and
 * post either OpenPage or a network Error. refreshPanels posts Loading and then asks
 * UserRepository for the user's panels with the stored access token, and the Retrofit callback
 * posts Success, NoPanels or Error. Logging out deregisters push notifications, clears local user
 * data and posts LogOut. Analytics events are tracked along the way.
 */
package com.welsavex.opinionapp.ui.account

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsavex.opinionapp.analytics.Analytics
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.remote.UserRepository
import com.welsavex.opinionapp.data.remote.apierror.NoNetworkException
import com.welsavex.opinionapp.entities.request.PushNotificationsRequest
import com.welsavex.opinionapp.entities.response.GetIndividualData
import com.welsavex.opinionapp.messaging.TokenHolder
import com.welsavex.opinionapp.ui.account.account_web_view.AccountWebType
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountViewModel(
    private val repository: UserRepository,
    private val storage: LocalStorage,
    private val tokenHolder: TokenHolder,
    private val analytics: Analytics
) : ViewModel() {

    /**
     * Both LiveData fields are mutable only here; the view sees them through the read-only getters
     * below.
     */
    private var email = MutableLiveData<String>()
    private var viewState = MutableLiveData<AccountState>()
    val getEmail: LiveData<String> get() = email
    val getViewState: LiveData<AccountState> get() = viewState

    /**
     * Runs once per ViewModel instance, so the email is read from storage and the page-open event
     * is logged only once, not on every configuration change.
     */
    init {
        email.value = storage.getUserEmail()
        analytics.trackEvent("Opens Account page")
    }

    /**
     * The token is read, and the deregistration request is built synchronously from the stored
     * email and registration id, before deleteUserData clears them. Swapping these two lines would
     * mean nothing gets deregistered.
     */
    fun onLogOutClick() {
        storage.accessToken?.let { deRegisterForNotifications(it) }
        storage.deleteUserData()
        viewState.postValue(AccountState.LogOut)
        analytics.trackEvent("Log out")
    }

    /**
     * When offline, only an Error is posted and no analytics event is tracked. This is the only
     * one of the three open-page actions that passes a panel name in OpenPage.
     */
    fun onOpenWebPage(panelistId: String, panelName: String, isConnectedToNetwork: Boolean) {
        if (isConnectedToNetwork) {
            viewState.postValue(AccountState.OpenPage(AccountWebType.WEBSITE, panelName, panelistId))
            analytics.trackEvent("Opens panelist portal", "panelist_id", panelistId)
        } else {
            viewState.postValue(AccountState.Error(AccountStateError.ERROR_NETWORK_FAILED))
        }
    }

    fun onOpenEditProfile(panelistId: String, isConnectedToNetwork: Boolean) {
        if (isConnectedToNetwork) {
            viewState.postValue(AccountState.OpenPage(AccountWebType.PROFILE, null, panelistId))
            analytics.trackEvent("Opens Panel Edit Profile page", "panelist_id", panelistId)
        } else {
            viewState.postValue(AccountState.Error(AccountStateError.ERROR_NETWORK_FAILED))
        }
    }

    fun onOpenRewards(panelistId: String, isConnectedToNetwork: Boolean) {
        if (isConnectedToNetwork) {
            viewState.postValue(AccountState.OpenPage(AccountWebType.REWARD, null, panelistId))
            analytics.trackEvent("Opens Panel Reward page", "panelist_id", panelistId)
        } else {
            viewState.postValue(AccountState.Error(AccountStateError.ERROR_NETWORK_FAILED))
        }
    }

    /**
     * postValue keeps only the latest pending value, so if the result is posted before the main
     * thread runs (as when no token is stored), observers may never see Loading.
     */
    fun refreshPanels() {
        viewState.postValue(AccountState.Loading)
        getListOfPanels()
    }

    private fun getListOfPanels() {
        // When no access token is stored, the elvis branch after this block posts NoPanels without
        // making a request.
        storage.accessToken?.let {
            repository.getIndividualData(it, object : Callback<GetIndividualData> {
                override fun onResponse(call: Call<GetIndividualData>, response: Response<GetIndividualData>) {
                    if (response.isSuccessful) {
                        // A successful response with a null body posts nothing, so the state stays
                        // at Loading.
                        response.body()?.let { onSuccessfulResponse(it) }
                    } else {
                        // A non-2xx HTTP response is shown as "no panels", not as an error; only
                        // transport failures reach onFailure.
                        viewState.postValue(AccountState.NoPanels)
                    }
                }

                private fun onSuccessfulResponse(individualData: GetIndividualData) {
                    if (individualData.panelList.isEmpty()) {
                        viewState.postValue(AccountState.NoPanels)
                    } else {
                        viewState.postValue(AccountState.Success(individualData.panelList))
                    }
                }

                override fun onFailure(call: Call<GetIndividualData>, t: Throwable) {
                    showError(t)
                }
            })
        } ?: viewState.postValue(AccountState.NoPanels)
    }

    /**
     * The outcome is ignored. Logout does not wait for this call and does not depend on its
     * result.
     */
    private fun deRegisterForNotifications(accessToken: String) {
        getDeRegisterForPushNotificationRequest()?.let {
            // Deregistration reuses the registration endpoint and sends an empty list as the
            // request's third argument.
            repository.registerForPushNotifications(accessToken, it, object : Callback<String> {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    /* do nothing */
                }

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    /* do nothing */
                }
            })
        }
    }

    /**
     * Only NoNetworkException maps to the network error; any other throwable counts as a failed
     * API call.
     */
    private fun showError(t: Throwable) {
        if (t is NoNetworkException) {
            viewState.postValue(AccountState.Error(AccountStateError.ERROR_NETWORK_FAILED))
        } else {
            viewState.postValue(AccountState.Error(AccountStateError.ERROR_API_CALL_FAILED))
        }
    }

    /**
     * Returns null, which skips deregistration, when either the stored email or the FCM token is
     * missing.
     */
    private fun getDeRegisterForPushNotificationRequest(): PushNotificationsRequest? {
        val userEmail = storage.getUserEmail() ?: return null
        val token = tokenHolder.FCMToken ?: return null
        return PushNotificationsRequest(userEmail, token, emptyList(), storage.getRegistrationId())
    }
}

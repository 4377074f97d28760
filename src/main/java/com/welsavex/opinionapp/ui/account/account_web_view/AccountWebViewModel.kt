/*
 * Fetches an authenticated URL for the chosen account page and exposes the result as
 * AccountWebState LiveData. initView reads the stored access token, posts InitPage with a title,
 * then calls the repository method that matches the type. Each of these calls is given a Retrofit
 * callback built by getUrlCallback. The callback posts Success with the body, or Error, telling
 * NoNetworkException apart from other failures. postValue is used throughout, so states can be
 * posted from callback threads and are delivered on the main thread.
 */
package com.welsavex.opinionapp.ui.account.account_web_view

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.remote.UserRepository
import com.welsavex.opinionapp.data.remote.apierror.NoNetworkException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountWebViewModel(private val storage: LocalStorage, private val repository: UserRepository) : ViewModel() {

    /**
     * Only this view model writes states; the activity sees them through the read-only
     * getViewState.
     */
    private var viewState: MutableLiveData<AccountWebState> = MutableLiveData()
    val getViewState: LiveData<AccountWebState>
        get() = viewState

    /**
     * A null panelistId returns without posting anything, which leaves the screen blank. A missing
     * token posts Error without an InitPage, so the title stays empty.
     */
    fun initView(webType: AccountWebType, panelName: String?, panelistId: String?) {
        panelistId?.let {
            val token = storage.accessToken
            if (token != null) {
                when(webType) {
                    // WEBSITE takes its title from the panel name; PROFILE and REWARD take the
                    // titleRes from the enum.
                    AccountWebType.WEBSITE -> initWebsitePage(panelName, panelistId, token)
                    AccountWebType.PROFILE -> initProfilePage(webType.titleRes, panelistId, token)
                    AccountWebType.REWARD -> initRewardPage(webType.titleRes, panelistId, token)
                }
            } else {
                viewState.postValue(AccountWebState.Error(AccountWebError.ERROR_API_CALL_FAILED))
            }
        }
    }

    private fun initWebsitePage(panelName: String?, panelistId: String, token: String) {
        // InitPage is posted before the request so the progress bar runs while waiting. If both
        // values are posted before the main thread runs, LiveData delivers only the later one.
        viewState.postValue(AccountWebState.InitPage(panelName))
        repository.getPortalAuthenticationUrl(
            token,
            panelistId,
            getUrlCallback()
        )
    }

    private fun initProfilePage(titleRes: Int?, panelistId: String, token: String) {
        viewState.postValue(AccountWebState.InitPage(webTitleRes = titleRes))
        repository.getAuthenticatedLinkToProfiling(
            token,
            panelistId,
            getUrlCallback()
        )
    }

    private fun initRewardPage(titleRes: Int?, panelistId: String, token: String) {
        viewState.postValue(AccountWebState.InitPage(webTitleRes = titleRes))
        repository.getAuthenticatedLinkToRewards(
            token,
            panelistId,
            getUrlCallback()
        )
    }

    /**
     * A new callback is built for each call, and all three pages share the same result handling.
     */
    private fun getUrlCallback() : Callback<String> {
        return object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // For example, a 200 response with an empty body becomes Error, while a 200
                // response with a URL becomes Success carrying that URL.
                if (isResponseSuccessful(response)) {
                    viewState.postValue(AccountWebState.Success(response.body()))
                } else {
                    viewState.postValue(AccountWebState.Error(AccountWebError.ERROR_API_CALL_FAILED))
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // Any other throwable, such as a timeout, is reported as an API failure rather
                // than a network one.
                if (t is NoNetworkException) {
                    viewState.postValue(AccountWebState.Error(AccountWebError.ERROR_NETWORK_FAILED))
                } else {
                    viewState.postValue(AccountWebState.Error(AccountWebError.ERROR_API_CALL_FAILED))
                }
            }
        }
    }

    private fun isResponseSuccessful(response: Response<String>): Boolean {
        // A null body yields false, since the safe call gives null and null == true is false.
        return response.isSuccessful && response.body()?.isNotEmpty() == true
    }
}

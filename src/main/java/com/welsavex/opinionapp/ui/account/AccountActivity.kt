/*
 * Shows the signed-in user's panels in a ViewPager and lets them open panel web pages, edit their
 * profile, see rewards or log out. Screen changes come from a single LiveData of AccountState
 * values, and each value is mapped to loader, panel, message or navigation changes. Panel taps
 * arrive through PanelAdapter.Listener and are forwarded to the view model together with the
 * connectivity at that moment. onResume triggers a refresh, so the list reloads on every return to
 * this screen, including coming back from a web page.
 */
package com.welsavex.opinionapp.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.entities.response.Panel
import com.welsavex.opinionapp.ui.account.account_web_view.AccountWebType
import com.welsavex.opinionapp.ui.account.account_web_view.AccountWebView
import com.welsavex.opinionapp.ui.welcome.WelcomeActivity
import com.welsavex.opinionapp.utils.Utils
import org.koin.androidx.viewmodel.ext.android.viewModel

class AccountActivity : AppCompatActivity(), PanelAdapter.Listener {

    private val viewModel : AccountViewModel by viewModel()
    private var pagerAdapter : PanelAdapter? = null

    /**
     * The up arrow finishes this activity instead of navigating to a declared parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        // initPanelsList runs before initObservers so that pagerAdapter exists when a Success
        // state arrives. Otherwise the ?. call in handleSuccess would silently drop the panels.
        initToolbar()
        initPanelsList()
        initObservers()
        initListeners()

        // The loader starts hidden and only appears once a Loading state is observed.
        hideLoader()
    }

    override fun onResume() {
        viewModel.refreshPanels()
        super.onResume()
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.title = getString(R.string.account_title)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun initListeners() {
        findViewById<Button>(R.id.log_out_button).setOnClickListener {
            viewModel.onLogOutClick()
        }
    }

    private fun initPanelsList() {
        pagerAdapter = PanelAdapter(this, this)

        findViewById<ViewPager>(R.id.panels_list_view).apply {
            // The dimension is truncated to whole pixels, so 7.8px becomes a 7px gap between
            // pages.
            pageMargin = baseContext.resources.getDimension(R.dimen.general_padding_small).toInt()
        }
        findViewById<ViewPager>(R.id.panels_list_view).adapter = pagerAdapter
    }

    private fun initObservers() {
        // Loading only shows the loader. Every other state except LogOut hides it again.
        viewModel.getViewState.observe(this, Observer { state ->
            when(state) {
                is AccountState.Loading -> showLoader()
                is AccountState.Success -> handleSuccess(state.panelist)
                is AccountState.Error -> handleErrors(state.error)
                is AccountState.NoPanels -> handleNoPanels()
                is AccountState.OpenPage -> handleOpenWebPage(state.urlType, state.panelName, state.panelistId)
                is AccountState.LogOut -> handleLogOut()
            }
        })

        // A null email leaves the current subtitle as it is.
        viewModel.getEmail.observe(this, Observer { email ->
            email?.let { supportActionBar?.subtitle = it }
        })
    }

    override fun onOpenWebPageClicked(panelistId: String, panelName: String) {
        // The view model gets the connectivity state as a boolean and decides between opening the
        // page and reporting a network error.
        viewModel.onOpenWebPage(panelistId, panelName, Utils.isConnectedToNetwork(baseContext))
    }

    override fun onEditProfileClicked(panelistId: String) {
        viewModel.onOpenEditProfile(panelistId, Utils.isConnectedToNetwork(baseContext))
    }

    override fun onOpenRewardsClicked(panelistId: String) {
        viewModel.onOpenRewards(panelistId, Utils.isConnectedToNetwork(baseContext))
    }

    private fun handleSuccess(panelist: List<Panel>?) {
        hideLoader()
        showPanels()
        panelist?.let {
            // The current height of the root layout is passed along with the list. A null list
            // leaves the adapter's previous panels in place.
            pagerAdapter?.setPanelList(it, findViewById<ConstraintLayout>(R.id.account_view).height)
        }
    }

    private fun handleErrors(error : AccountStateError?) {
        hideLoader()
        // If panels are already on screen, an error keeps them visible and only shows the
        // snackbar. The no-panels text appears only when the pager is not visible.
        if (findViewById<ViewPager>(R.id.panels_list_view).visibility != View.VISIBLE){
            showNoPanelsMessage()
        }

        // A null error shows no snackbar.
        when (error) {
            AccountStateError.ERROR_API_CALL_FAILED -> showApiCallFailed()
            AccountStateError.ERROR_NETWORK_FAILED -> showNoNetwork()
        }
    }

    private fun handleNoPanels() {
        hideLoader()
        showNoPanelsMessage()
    }

    private fun handleOpenWebPage(urlType: AccountWebType?, panelName: String?, panelistId: String?) {
        hideLoader()

        // A null url type opens nothing, though the loader is still hidden.
        urlType?.let { openWebPage(panelName, panelistId, urlType) }
    }

    private fun handleLogOut() {
        openWelcomePage()
    }

    private fun showPanels() {
        findViewById<ViewPager>(R.id.panels_list_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.account_no_panels).visibility = View.GONE
    }

    /**
     * Only reveals the message. The pager's visibility is left as it is.
     */
    private fun showNoPanelsMessage() {
        findViewById<TextView>(R.id.account_no_panels).visibility = View.VISIBLE
    }

    private fun showApiCallFailed() {
        Utils.showErrorSnackBar(findViewById<ConstraintLayout>(R.id.account_view), R.string.error_general_later)
    }

    private fun showNoNetwork() {
        Utils.showErrorSnackBar(findViewById<ConstraintLayout>(R.id.account_view), R.string.error_no_network)
    }

    private fun showLoader() {
        findViewById<FrameLayout>(R.id.progress_bar).visibility = View.VISIBLE
    }

    private fun hideLoader() {
        findViewById<FrameLayout>(R.id.progress_bar).visibility = View.GONE
    }

    private fun openWelcomePage() {
        startActivity(WelcomeActivity.getIntentLogOut(this))
        // The welcome screen slides in from below as the account screen slides down.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down)
    }

    private fun openWebPage(panelName: String?, panelistId: String?, webType: AccountWebType) {
        startActivity(AccountWebView.getIntent(this, panelName, panelistId, webType))
    }

    companion object {
        /**
         * The intent carries no extras, because this screen loads everything through its view
         * model.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, AccountActivity::class.java)
        }
    }
}

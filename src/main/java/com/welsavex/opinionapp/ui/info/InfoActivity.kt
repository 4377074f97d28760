/*
 * Shows the info screen, where four text links each open a web page in a Custom Tab. Each click
 * goes to InfoViewModel, which posts an OpenWebPage state. The observer set up in onCreate then
 * launches that URL. The panel list from getIntent is read back from the extras so the view model
 * can pick the privacy and terms URLs. A click disables all four links, and onResume enables them
 * again.
 */
package com.welsavex.opinionapp.ui.info

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.Observer
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.entities.response.Panel
import org.koin.androidx.viewmodel.ext.android.viewModel

class InfoActivity : AppCompatActivity() {

    private val viewModel by viewModel<InfoViewModel>()

    companion object {

        private const val EXTRA_PANELS = "extra_panels"

        // The list is cast to ArrayList so it is stored as a Serializable extra, which
        // getIntentExtra reads back. Callers must pass an ArrayList.
        fun getIntent(context: Context, panels: List<Panel>): Intent {
            return Intent(context, InfoActivity::class.java)
                .apply { putExtra(EXTRA_PANELS, panels as ArrayList<Panel>) }
        }
    }

    /**
     * The toolbar's up arrow just closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        findViewById<TextView>(R.id.version).text =
            getString(R.string.info_version, "2.0", 142)

        initToolbar()
        initObservers()
        initListeners()
        getIntentExtra()
    }

    /**
     * Turns the links back on after a click disabled them, so they work again when the user
     * returns from the opened page.
     */
    override fun onResume() {
        enableClickables()
        super.onResume()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            title = getString(R.string.info_title)
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun initListeners() {
        findViewById<TextView>(R.id.support).setOnClickListener {
            viewModel.onSupportClick()
            disableClickables()
        }

        findViewById<TextView>(R.id.privacy_notice).setOnClickListener {
            viewModel.onPrivacyNoticeClick()
            disableClickables()
        }

        findViewById<TextView>(R.id.terms_conditions).setOnClickListener {
            viewModel.onTermsAndConditionsClick()
            disableClickables()
        }

        findViewById<TextView>(R.id.eula).setOnClickListener {
            viewModel.onEulaClick()
            disableClickables()
        }
    }

    private fun initObservers() {
        viewModel.getViewState.observe(
            this,
            Observer<InfoState> { state ->
                when (state) {
                    is InfoState.OpenWebPage -> openWebPage(state.link)
                }
            })
    }

    /**
     * Called after every link click, so more taps cannot open more pages before the screen is
     * resumed.
     */
    private fun disableClickables() {
        findViewById<TextView>(R.id.support).isEnabled = false
        findViewById<TextView>(R.id.privacy_notice).isEnabled = false
        findViewById<TextView>(R.id.terms_conditions).isEnabled = false
        findViewById<TextView>(R.id.eula).isEnabled = false
    }

    private fun enableClickables() {
        findViewById<TextView>(R.id.support).isEnabled = true
        findViewById<TextView>(R.id.privacy_notice).isEnabled = true
        findViewById<TextView>(R.id.terms_conditions).isEnabled = true
        findViewById<TextView>(R.id.eula).isEnabled = true
    }

    /**
     * The URL lookup runs only when the extra is present. Without it the privacy and terms URLs
     * stay null, and those links open nothing.
     */
    private fun getIntentExtra() {
        if (intent.hasExtra(EXTRA_PANELS)) {
            viewModel.getUrlsFromPanelList(
                intent.getSerializableExtra(EXTRA_PANELS) as ArrayList<Panel>
            )
        }
    }

    /**
     * A null URL is ignored and no tab opens. Otherwise the tab launches with default Custom Tabs
     * settings.
     */
    private fun openWebPage(url: String?) {
        url?.let {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(this@InfoActivity, Uri.parse(it))
        }
    }
}

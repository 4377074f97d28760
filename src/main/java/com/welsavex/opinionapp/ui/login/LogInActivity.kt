/*
 * Runs the email login screen, sending text changes, the Done key and Continue clicks to
 * LogInViewModel and drawing the states it emits. Loading locks the field and the button, success
 * opens the code entry screen, and each error kind gets an inline error, a snackbar or a dialog.
 * NeedHelp opens the help page in a Custom Tab. A second LiveData sets whether Continue can be
 * tapped.
 */
package com.welsavex.opinionapp.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.Observer

import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.ui.enter_code.EnterCodeActivity
import com.welsavex.opinionapp.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.android.synthetic.main.activity_login.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class LogInActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers start the screen through this; it carries no extras.
         */
        fun getIntent(context: Context): Intent = Intent(context, LogInActivity::class.java)
    }

    private val viewModel by viewModel<LogInViewModel>()

    /**
     * The toolbar Up arrow just closes this screen, returning to the previous activity in the back
     * stack.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Listeners and observers are set up after setContentView because the synthetic view
        // references need the inflated layout.
        initListeners()
        initObservers()
    }

    override fun onResume() {
        super.onResume()

        // Turns the help link back on after its click turned it off, so it works again when the
        // user returns from the help page.
        enableNeedHelpButton()

        Utils.showKeyboard(email_edit_text, this)
    }

    private fun enableNeedHelpButton() {
        email_need_help.isEnabled = true
    }

    private fun initListeners() {
        email_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.onEmailEntered(s)
            }
        })
        // Returns true for every editor action, so each keyboard action is consumed; only Done
        // submits.
        email_edit_text.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onEmailDoneClick()
            }
            true
        }
        button_continue.setOnClickListener {
            onEmailDoneClick()
        }
        email_need_help.setOnClickListener {
            // Turned off at once so repeated taps cannot open the help page more than once;
            // onResume turns it back on.
            email_need_help.isEnabled = false
            viewModel.onHelpClick()
        }
    }

    private fun initObservers() {
        // Each state maps to one UI reaction; HideError clears only the inline email error and
        // leaves loading as it is.
        viewModel.getViewState.observe(this, Observer { state ->
            when (state) {
                is LogInState.HideError -> hideEmailError()
                is LogInState.Loading -> showLoading()
                is LogInState.Success -> handleSuccess()
                is LogInState.Error -> handleError(state.error)
                is LogInState.NeedHelp -> handleNeedHelp()
            }
        })

        viewModel.getButtonEnabledState.observe(this, Observer {
            button_continue.isEnabled = it
        })
    }

    private fun onEmailDoneClick() {
        viewModel.onContinueClick(email_edit_text.text.toString())
    }

    private fun handleSuccess() {
        hideLoading()
        openEnterCodePage()
    }

    private fun handleError(error: LogInStateError?) {
        hideLoading()
        // A null error matches no branch, so only the loading indicator is removed.
        when (error) {
            LogInStateError.ERROR_API_CALL_FAILED -> showApiCallFailed()
            LogInStateError.ERROR_NETWORK_FAILED -> showNoNetwork()
            LogInStateError.ERROR_NO_EMAIL_FOUND -> showNoPanelDialog()
            LogInStateError.ERROR_EMAIL_INVALID -> showEmailError()
        }
    }

    private fun handleNeedHelp() {
        openNeedHelpPage()
    }

    private fun showLoading() {
        button_continue.showLoading()

        // Locked while the request runs so the submitted email cannot be edited mid-call;
        // hideLoading unlocks it on success or error.
        email_edit_text.isEnabled = false
    }

    private fun hideLoading() {
        button_continue.hideLoading()

        email_edit_text.isEnabled = true
    }

    /**
     * Reopens the keyboard so the address can be corrected at once; the error stays until the view
     * model sends HideError.
     */
    private fun showEmailError() {
        Utils.showKeyboard(email_edit_text, this)
        email_layout.isErrorEnabled = true
        email_layout.error = getString(R.string.log_in_not_email)
    }

    private fun hideEmailError() {
        email_layout.isErrorEnabled = false
    }

    /**
     * Network and API failures share this pattern of hiding the keyboard and then showing a
     * snackbar on the root layout; only the message differs.
     */
    private fun showApiCallFailed() {
        Utils.hideKeyBoard(this, login_view)
        Utils.showErrorSnackBar(login_view, R.string.error_general_later)
    }

    private fun showNoNetwork() {
        Utils.hideKeyBoard(this, login_view)
        Utils.showErrorSnackBar(login_view, R.string.error_no_network)
    }

    /**
     * Shown when the address has no panels or the server answers 404; dismissing it in any way
     * brings the keyboard back to the email field.
     */
    private fun showNoPanelDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.log_in_dialog_title)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener {
                Utils.showKeyboard(email_edit_text, this)
            }
            .show()
    }

    private fun openEnterCodePage() {
        val intent = EnterCodeActivity.getIntent(this)
        startActivity(intent)
    }

    private fun openNeedHelpPage() {
        // Opens the help FAQ in a Custom Tab; when it closes, onResume runs and turns the help
        // link back on.
        val customTabsIntent = CustomTabsIntent.Builder().build()

        val uri = Uri.parse("https://www.panelhelp.example/support-faq/")
        customTabsIntent.launchUrl(this, uri)
    }
}

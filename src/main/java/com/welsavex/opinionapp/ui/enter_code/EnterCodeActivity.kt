/*
 * Runs the screen where the user types an access code and logs in. Keystrokes, the keyboard Done
 * key and the log-in button are forwarded to EnterCodeViewModel. Two LiveData streams come back: a
 * view state that drives the button spinner, the field error and error snackbars, and a flag that
 * enables the button. On success it opens the main page and closes itself. On API 23 and up, the
 * toolbar shadow fades in as the content scrolls.
 */
package com.welsavex.opinionapp.ui.enter_code

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.ui.main.MainActivity
import com.welsavex.opinionapp.utils.Utils
import kotlinx.android.synthetic.main.activity_enter_code.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class EnterCodeActivity : AppCompatActivity() {

    /**
     * Koin supplies the view model, so the same instance and its LiveData values outlive
     * configuration changes.
     */
    private val viewModel: EnterCodeViewModel by viewModel()

    /**
     * The Up arrow just closes this screen instead of navigating to a declared parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_code)
        initToolbar()
        initToolbarShadow()
        initListeners()
        initObservers()
        // Starts the button in its normal look; a stored state is only delivered once the activity
        // starts, so this does not overwrite it.
        hideLoading()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            // An empty title keeps the default label out of the toolbar, which shows only the Up
            // arrow.
            title = ""
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun initToolbarShadow() {
        // View.setOnScrollChangeListener exists only from API 23; on older versions the shadow
        // keeps its layout alpha.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scroll_view.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                val scrollYFloat = scrollY.toFloat()
                // The shadow fades in linearly over the first TOOLBAR_SHADOW_MAX_Y pixels, e.g.
                // scrollY 18 gives alpha 18/45 = 0.4, and 45 or more gives full opacity.
                if (scrollYFloat < TOOLBAR_SHADOW_MAX_Y) {
                    toolbar_shadow.alpha = scrollYFloat / TOOLBAR_SHADOW_MAX_Y
                } else {
                    toolbar_shadow.alpha = 1f
                }
            }
        }
    }

    private fun initListeners() {
        // entering text in code field
        code_edit_text.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each change is forwarded so the view model can clear an invalid-code error and
                // re-evaluate whether the button is enabled.
                viewModel.onCodeEntered(s)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // pressing done button on keyboard
        code_edit_text.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onEnterCodeDoneClick()
            }
            // Returning true marks every editor action as handled, not only Done.
            true
        }
        // pressing done button on screen
        button_log_in.setOnClickListener {
            onEnterCodeDoneClick()
        }
    }

    private fun initObservers() {
        viewModel.getViewState.observe(this, Observer {
            when (it) {
                EnterCodeState.Loading -> showLoading()
                EnterCodeState.Success -> handleSuccess()
                is EnterCodeState.Error -> handleError(it.error)
                // Default only removes the field error; it leaves the button's loading look
                // unchanged.
                EnterCodeState.Default -> hideInvalidCodeError()
            }
        })
        viewModel.getButtonEnabledState.observe(this, Observer {
            // The view model seeds this value with false and only posts Booleans.
            button_log_in.isEnabled = it!!
        })
    }

    private fun onEnterCodeDoneClick() {
        // The raw text is sent unchecked; the length rule is applied in the view model.
        viewModel.onLogInClick(code_edit_text.text.toString())
    }

    private fun handleSuccess() {
        hideLoading()
        openMainPage()
    }

    /**
     * A null error matches no branch, so only the spinner is hidden.
     */
    private fun handleError(error: EnterCodeStateError?) {
        hideLoading()
        when (error) {
            EnterCodeStateError.ERROR_NETWORK_FAILED -> showNoNetwork()
            EnterCodeStateError.ERROR_API_CALL_FAILED -> showApiCallFailed()
            EnterCodeStateError.ERROR_CODE_INVALID -> showInvalidCodeError()
        }
    }

    private fun showLoading() {
        button_log_in.showLoading()
    }

    private fun hideLoading() {
        button_log_in.hideLoading()
    }

    private fun showInvalidCodeError() {
        // The keyboard is reopened so the user can correct the code straight away.
        Utils.showKeyboard(code_edit_text, this)
        code_layout.run {
            isErrorEnabled = true
            error = getString(R.string.enter_code_access_code_wrong)
        }
    }

    private fun hideInvalidCodeError() {
        code_layout.isErrorEnabled = false
    }

    private fun showApiCallFailed() {
        Utils.showErrorSnackBar(enter_code_view, R.string.error_general_later)
    }

    private fun showNoNetwork() {
        Utils.showErrorSnackBar(enter_code_view, R.string.error_no_network)
    }

    private fun openMainPage() {
        startActivity(MainActivity.getIntent(this))
        // Finishing removes this screen, so Back from the main page does not return to it.
        finish()
    }

    companion object {

        /**
         * Scroll distance in pixels at which the toolbar shadow reaches full opacity.
         */
        const val TOOLBAR_SHADOW_MAX_Y = 45f

        fun getIntent(context: Context) = Intent(context, EnterCodeActivity::class.java)
    }
}

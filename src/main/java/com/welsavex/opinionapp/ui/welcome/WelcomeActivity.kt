package com.welsavex.opinionapp.ui.welcome

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.ui.login.LogInActivity
import kotlinx.android.synthetic.main.activity_welcome.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class WelcomeActivity : AppCompatActivity() {

    companion object {
        fun getIntent(context: Context): Intent = Intent(context, WelcomeActivity::class.java)

        /**
         * A new task that clears the old one, so that Back after logging out does not return to
         * the user's screens; it may be started from a context that is not an activity.
         */
        fun getIntentLogOut(context: Context): Intent = getIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    private val viewModel: WelcomeViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        button_log_in.setOnClickListener {
            viewModel.onLogInClick()
            startActivity(LogInActivity.getIntent(this))
        }
    }
}

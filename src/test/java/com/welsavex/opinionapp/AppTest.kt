package com.welsavex.opinionapp

import android.app.Activity
import android.app.Dialog
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import backend.PanelApiServer
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.ui.main.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Every job test runs the app with its real Koin modules against the panel API's stand-in on
 * 127.0.0.1, which api.url points at.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {

    private val mails = ByteArrayOutputStream()
    open val accessTokenLifetimeSeconds = 3600L
    lateinit var server: PanelApiServer

    @Before
    fun startServer() {
        server = PanelApiServer(accessTokenLifetimeSeconds = accessTokenLifetimeSeconds, mailOutput = PrintStream(mails, true)).start()
        System.setProperty("api.url", server.url)
    }

    @After
    fun stopApp() {
        AppDriver.stop()
        server.stop()
    }

    inline fun <reified T> get(): T = KoinContextHandler.get().get()

    val storage: LocalStorage
        get() = get()

    /**
     * The code in the last mail the server wrote.
     */
    fun mailedCode(): String = Regex("your code is (\\w{6})").findAll(mails.toString()).last().groupValues[1]

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * The log-in page, from the welcome page that the app opens with.
     */
    fun logInPage(): Activity = AppDriver.next(AppDriver.launch().also { click(it, R.id.button_log_in) })

    /**
     * Sends the email from the log-in page; returns the code page.
     */
    fun requestCode(email: String): Activity {
        val logIn = logInPage()
        type(logIn, R.id.email_edit_text, email)
        click(logIn, R.id.button_continue)
        return AppDriver.next(logIn)
    }

    /**
     * Logs in through the welcome, email and code pages, and returns the survey list.
     */
    fun logIn(email: String): Activity {
        val enterCode = requestCode(email)
        type(enterCode, R.id.code_edit_text, mailedCode())
        click(enterCode, R.id.button_log_in)
        return AppDriver.next(enterCode)
    }

    /**
     * The survey list, opened again with the saved login.
     */
    fun openMain(): Activity = AppDriver.open(MainActivity.getIntent(RuntimeEnvironment.getApplication()))

    /**
     * Each card of the survey list (or of the account's panels), once the pager has some.
     */
    fun cards(activity: Activity, pagerId: Int = R.id.survey_list_view): List<View> {
        val pager = activity.findViewById<ViewPager>(pagerId)
        val adapter = AppDriver.waitFor { pager.adapter!!.takeIf { it.count > 0 } }
        return (0 until adapter.count).map { adapter.instantiateItem(pager, it) as View }
    }

    fun waitForText(activity: Activity, text: String) = AppDriver.waitFor { AppDriver.texts(activity).takeIf { text in it } }

    fun latestDialog(): Dialog = AppDriver.waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    private val connectivity by lazy { RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java) }
    private val network by lazy { connectivity.activeNetworkInfo }

    fun setNetwork(connected: Boolean) = network.let { shadowOf(connectivity).setActiveNetworkInfo(if (connected) it else null) }
}

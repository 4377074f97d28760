package com.welsavex.opinionapp

import backend.PanelApiServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): the panel API's stand-in starts on a free port and api.url points
 * at it; Android, here Robolectric, makes the manifest's Application, the launcher intent opens the
 * app, and the screen the user lands on is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    private val server = PanelApiServer().start()

    @After
    fun tearDown() {
        AppDriver.stop()
        server.stop()
    }

    @Test
    fun start() {
        System.setProperty("api.url", server.url)
        println("Panel API: ${server.url}")
        val screen = AppDriver.launch()
        println("Screen: ${screen.javaClass.simpleName}")
        AppDriver.texts(screen).forEach { println("  $it") }
    }
}

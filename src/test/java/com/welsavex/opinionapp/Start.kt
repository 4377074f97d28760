package com.welsavex.opinionapp

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): Android, here Robolectric, makes the manifest's Application, the
 * launcher intent opens the app, and the screen the user lands on is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @After
    fun tearDown() = AppDriver.stop()

    @Test
    fun start() {
        val screen = AppDriver.launch()
        println("Screen: ${screen.javaClass.simpleName}")
        AppDriver.texts(screen).forEach { println("  $it") }
    }
}

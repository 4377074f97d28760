/*
 * Starts Koin once the process starts, with the app context and the view model, data, service and
 * validator modules that screens and view models resolve their dependencies from.
 */
package com.welsavex.opinionapp

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class OpinionApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@OpinionApplication)
            modules(listOf(viewModelsModule, dataModule, servicesModule, validatorModule))
        }
    }
}

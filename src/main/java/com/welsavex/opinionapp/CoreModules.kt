/*
 * Declares the Koin dependency graph: four modules that register view models, storage and network
 * singletons, services and a validator, plus two factory functions used by the data module. Koin
 * resolves each get() from the type expected at that constructor parameter. The modules therefore
 * only work when they are loaded together into one container that holds every type they ask for.
 */
package com.welsavex.opinionapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.welsavex.opinionapp.analytics.Analytics
import com.welsavex.opinionapp.analytics.AnalyticsImpl
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.local.XamarinKeyStore
import com.welsavex.opinionapp.data.remote.TokenRepository
import com.welsavex.opinionapp.data.remote.TokenWebService
import com.welsavex.opinionapp.data.remote.TokenWebServiceClient
import com.welsavex.opinionapp.data.remote.UserRepository
import com.welsavex.opinionapp.data.remote.UserWebService
import com.welsavex.opinionapp.data.remote.UserWebServiceClient
import com.welsavex.opinionapp.messaging.MessagingService
import com.welsavex.opinionapp.messaging.TokenHolder
import com.welsavex.opinionapp.ui.account.AccountViewModel
import com.welsavex.opinionapp.ui.account.account_web_view.AccountWebViewModel
import com.welsavex.opinionapp.ui.enter_code.EnterCodeViewModel
import com.welsavex.opinionapp.ui.info.InfoViewModel
import com.welsavex.opinionapp.ui.launcher.LauncherViewModel
import com.welsavex.opinionapp.ui.login.LogInViewModel
import com.welsavex.opinionapp.ui.main.MainViewModel
import com.welsavex.opinionapp.ui.survey.SurveyViewModel
import com.welsavex.opinionapp.ui.survey.error.SurveyErrorViewModel
import com.welsavex.opinionapp.ui.survey.success.SurveySuccessViewModel
import com.welsavex.opinionapp.ui.welcome.WelcomeViewModel
import com.welsavex.opinionapp.utils.validators.EmailValidator
import com.google.gson.Gson
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import java.security.KeyStore

/**
 * Name of the single preferences file; changing it makes the app read a different file and lose
 * access to values saved under this one.
 */
private const val PREFERENCES_FILE_KEY = "com.welsavex.opinionapp.preferences"

/**
 * Each viewModel entry builds an instance tied to the requesting screen's lifecycle, not one
 * object shared across the whole app.
 */
val viewModelsModule = module {
    viewModel { LauncherViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { WelcomeViewModel(get()) }
    viewModel { LogInViewModel(get(), get(), get(), get()) }
    viewModel { EnterCodeViewModel(get(), get(), get(), get(), get()) }
    viewModel { MainViewModel(get(), get(), get()) }
    viewModel { AccountViewModel(get(), get(), get(), get()) }
    viewModel { AccountWebViewModel(get(), get()) }
    viewModel { InfoViewModel(get()) }
    viewModel { SurveyViewModel(get(), get(), get()) }
    viewModel { SurveySuccessViewModel(get(), get()) }
    viewModel { SurveyErrorViewModel() }
}

/**
 * A single definition yields one shared instance per container, so every consumer sees the same
 * preferences, key store, token holder and Gson.
 */
val dataModule = module {
    // androidApplication() fails unless the container was started with an Android context.
    single { provideSharedPreferences(androidApplication()) }
    single { LocalStorage(get(), get()) }
    single { provideKeyStore() }
    single { XamarinKeyStore(get()) }
    single { TokenWebServiceClient.provideWebService(get()) }
    single { UserWebServiceClient.provideWebService(get(), get(), get()) }
    single { UserRepository(get()) }
    single { TokenRepository(get()) }
    single { TokenHolder() }
    single { Gson() }
}

val servicesModule = module {
    single<Analytics> { AnalyticsImpl() }
    single { MessagingService(get()) }
}

val validatorModule = module {
    single { EmailValidator() }
}

/**
 * Within a process, repeated calls with the same name return the same preferences object, and
 * MODE_PRIVATE keeps the file readable only by this app.
 */
fun provideSharedPreferences(app: Application): SharedPreferences {
    return app.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
}

/**
 * The returned store is not loaded, and KeyStore requires load() before its entries can be read or
 * written.
 */
fun provideKeyStore(): KeyStore {
    return KeyStore.getInstance(KeyStore.getDefaultType())
}

package com.welsavex.opinionapp.data.local

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * The user's tokens, email and device settings, kept in the app's preferences.
 */
class LocalStorage(private val preferences: SharedPreferences, private val gson: Gson) {

    val accessToken: String?
        get() = preferences.getString(ACCESS_TOKEN, null)

    /**
     * Ids of the survey opportunities declined on this device, kept as a JSON list.
     */
    val declineSurveysList: List<Long>
        get() = preferences.getString(DECLINED_SURVEYS, null)?.let {
            gson.fromJson<List<Long>>(it, object : TypeToken<List<Long>>() {}.type)
        } ?: emptyList()

    fun getRefreshToken(): String? = preferences.getString(REFRESH_TOKEN, null)

    fun setTokens(accessToken: String?, refreshToken: String?) {
        preferences.edit().putString(ACCESS_TOKEN, accessToken).putString(REFRESH_TOKEN, refreshToken).apply()
    }

    fun getUserEmail(): String? = preferences.getString(USER_EMAIL, null)

    fun setUserEmail(email: String?) {
        preferences.edit().putString(USER_EMAIL, email).apply()
    }

    /**
     * Made once, on first use, and kept for the life of the installation.
     */
    fun getDeviceId(): String = preferences.getString(DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID, it).apply() }

    fun getRegistrationId(): String? = preferences.getString(REGISTRATION_ID, null)

    fun setRegistrationId(registrationId: String) {
        preferences.edit().putString(REGISTRATION_ID, registrationId).apply()
    }

    fun addDeclineSurvey(surveyId: Long) {
        preferences.edit().putString(DECLINED_SURVEYS, gson.toJson(declineSurveysList + surveyId)).apply()
    }

    fun hasSentAdvertisingId(): Boolean = preferences.getBoolean(SENT_ADVERTISING_ID, false)

    fun sentAdvertisingId() {
        preferences.edit().putBoolean(SENT_ADVERTISING_ID, true).apply()
    }

    fun setSurveyCompletedSuccessfully() {
        preferences.edit().putBoolean(SURVEY_COMPLETED, true).apply()
    }

    /**
     * True once a survey has been completed, until the user has been asked.
     */
    fun shouldAskForRating(): Boolean =
            preferences.getBoolean(SURVEY_COMPLETED, false) && !preferences.getBoolean(ASKED_FOR_RATING, false)

    fun askedForRating() {
        preferences.edit().putBoolean(ASKED_FOR_RATING, true).apply()
    }

    /**
     * Forgets the logged-in user; the device id and device settings stay.
     */
    fun deleteUserData() {
        preferences.edit()
                .remove(ACCESS_TOKEN)
                .remove(REFRESH_TOKEN)
                .remove(USER_EMAIL)
                .remove(REGISTRATION_ID)
                .apply()
    }

    companion object {
        private const val ACCESS_TOKEN = "access_token"
        private const val REFRESH_TOKEN = "refresh_token"
        private const val USER_EMAIL = "user_email"
        private const val DEVICE_ID = "device_id"
        private const val REGISTRATION_ID = "registration_id"
        private const val DECLINED_SURVEYS = "declined_surveys"
        private const val SENT_ADVERTISING_ID = "sent_advertising_id"
        private const val SURVEY_COMPLETED = "survey_completed"
        private const val ASKED_FOR_RATING = "asked_for_rating"
    }
}

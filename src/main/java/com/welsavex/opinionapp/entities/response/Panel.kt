/*
 * Describes one panel as Gson reads it from a JSON response: the panelist's identity and balance,
 * profiling progress, the panel's surveys and its branding. Serializable lets the whole object,
 * survey list included, be passed between components.
 */
package com.welsavex.opinionapp.entities.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Panel(
        @SerializedName("isCharityOnly") val isCharityOnly: Boolean,
        @SerializedName("panelGuid") val panelGuid: String,
        @SerializedName("panelistId") val panelistId: Long,
        @SerializedName("balance") val balance: String,
        @SerializedName("profilingCompleteness") val profileCompleted: Float,
        @SerializedName("surveys") val surveyList: List<Survey>,
        @SerializedName("panelId") val panelId: Long,
        @SerializedName("panelName") val panelName: String,
        @SerializedName("logoTypeUri") val logoUri: String?,
        @SerializedName("color") val panelBackgroundColor: String,
        @SerializedName("features") val features: List<Int>,
        @SerializedName("termsAndConditionsUrl") val termsAndConditionsUrl: String,
        @SerializedName("privacyNoticeUrl") val privacyNoticeUrl: String,
        @SerializedName("isoLanguagaeCode") val isoLangCode: String) : Serializable

/*
 * Describes one survey from a panel's JSON survey list. The four mutable fields at the end have no
 * @SerializedName, so Gson matches them by property name and code can set panel details on them
 * later.
 */
package com.welsavex.opinionapp.entities.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The JSON key projectId is read into surveyId, so surveyId holds the project identifier.
 */
data class Survey(
        @SerializedName("respondentGuid") val respondentGuid: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("startPage") val startPageUrl: String?,
        @SerializedName("endPages") val endPages: EndPages?,
        @SerializedName("estimatedLoi") val estimatedLoi: Long,
        @SerializedName("amount") val amount: String,
        @SerializedName("respondentBucketId") val respondentBucketId: Long,
        @SerializedName("projectId") val surveyId: Long,
        @SerializedName("sortOrder") val sortOrder: Long,
        var panelName:String?,
        var panelLogoUrl:String?,
        var panelistId:Long,
        var panelColor:String?) : Serializable {

    // A survey without a respondent GUID is only an opportunity
    fun isSurveyOpportunity():Boolean{
        // Only a null GUID gives true; any non-null value gives false.
        return respondentGuid == null
    }

}

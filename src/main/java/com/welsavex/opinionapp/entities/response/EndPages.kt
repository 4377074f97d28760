/*
 * Holds a survey's ten end-page URLs, read by Gson under the companion's key names. It classifies
 * a URL by comparing it with each field. The same key strings serve as the labels that
 * getEndPageType returns, so JSON keys and labels stay identical. getErrorEndPageMessage and
 * isErrorEndPageUrl test the same seven fields, so a true result from isErrorEndPageUrl always
 * pairs with a specific message rather than the general one.
 */
package com.welsavex.opinionapp.entities.response

import com.welsavex.opinionapp.R
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every URL is nullable because a key may be absent. A null field never equals the non-null
 * argument of the lookup methods, so it never matches.
 */
data class EndPages(
    @SerializedName(EARLY_SCREEN_OUT)
    val earlyScreenOutUrl: String?,
    @SerializedName(LATE_SCREEN_OUT)
    val lateScreenOutUrl: String?,
    @SerializedName(COMPLETE)
    val completeUrl: String?,
    @SerializedName(QUOTA_FULL)
    val quotaFullUrl: String?,
    @SerializedName(DECLINED)
    val declinedUrl: String?,
    @SerializedName(QUALITY_TERMINATE)
    val qualityTerminateUrl: String?,
    @SerializedName(PROFILING_TERMINATE)
    val profilingTerminateUrl: String?,
    @SerializedName(SURVEY_CLOSED)
    val surveyClosedUrl: String?,
    @SerializedName(END_OF_ROUTER)
    val endOfRouterUrl: String?,
    @SerializedName(SURVEY_FINISHED)
    val surveyFinishedUrl: String?
) : Serializable {

    /**
     * Returns all ten URLs in declaration order, nulls included, as a new mutable list on each
     * call.
     */
    fun getEndPagesList() = arrayListOf(
        earlyScreenOutUrl,
        lateScreenOutUrl,
        completeUrl,
        quotaFullUrl,
        declinedUrl,
        qualityTerminateUrl,
        profilingTerminateUrl,
        surveyClosedUrl,
        endOfRouterUrl,
        surveyFinishedUrl
    )

    /**
     * Branches are tried top to bottom, so if two fields hold the same URL the earlier branch
     * decides. lateScreenOutUrl, completeUrl and endOfRouterUrl have no branch and fall to
     * error_general, like an unknown URL.
     */
    fun getErrorEndPageMessage(endPageUrl: String) = when (endPageUrl) {
        earlyScreenOutUrl -> R.string.survey_error_early_screen_out
        quotaFullUrl -> R.string.survey_error_quota_full
        declinedUrl -> R.string.survey_error_declined
        qualityTerminateUrl -> R.string.survey_error_quality_terminate
        profilingTerminateUrl -> R.string.survey_error_profiling_terminate
        surveyClosedUrl -> R.string.survey_error_survey_closed
        surveyFinishedUrl -> R.string.survey_error_survey_finished
        else -> R.string.error_general
    }

    /**
     * completeUrl, lateScreenOutUrl and endOfRouterUrl return false.
     */
    fun isErrorEndPageUrl(endPageUrl: String) =
        endPageUrl == earlyScreenOutUrl ||
                endPageUrl == quotaFullUrl ||
                endPageUrl == declinedUrl ||
                endPageUrl == qualityTerminateUrl ||
                endPageUrl == profilingTerminateUrl ||
                endPageUrl == surveyClosedUrl ||
                endPageUrl == surveyFinishedUrl

    /**
     * Maps a URL back to its key name. For example, a URL equal to quotaFullUrl yields
     * "quotaFull", and an unmatched URL yields an empty string.
     */
    fun getEndPageType(endPageUrl: String) = when (endPageUrl) {
        earlyScreenOutUrl -> EARLY_SCREEN_OUT
        lateScreenOutUrl -> LATE_SCREEN_OUT
        completeUrl -> COMPLETE
        quotaFullUrl -> QUOTA_FULL
        declinedUrl -> DECLINED
        qualityTerminateUrl -> QUALITY_TERMINATE
        profilingTerminateUrl -> PROFILING_TERMINATE
        surveyClosedUrl -> SURVEY_CLOSED
        endOfRouterUrl -> END_OF_ROUTER
        surveyFinishedUrl -> SURVEY_FINISHED
        else -> ""
    }

    companion object {
        const val EARLY_SCREEN_OUT = "earlyScreenOut"
        const val LATE_SCREEN_OUT = "lateScreenOut"
        const val COMPLETE = "complete"
        const val QUOTA_FULL = "quotaFull"
        const val DECLINED = "declined"
        const val QUALITY_TERMINATE = "qualityTerminate"
        const val PROFILING_TERMINATE = "profilingTerminate"
        const val SURVEY_CLOSED = "surveyClosed"
        const val END_OF_ROUTER = "endOfRouter"
        const val SURVEY_FINISHED = "surveyFinished"
    }
}

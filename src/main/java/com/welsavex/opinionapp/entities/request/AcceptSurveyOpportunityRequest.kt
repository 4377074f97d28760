/*
 * Holds the identifiers of a survey opportunity being accepted and turns them into string query
 * parameters.
 */
package com.welsavex.opinionapp.entities.request

import com.welsavex.opinionapp.entities.response.Survey

data class AcceptSurveyOpportunityRequest(
    val respondentBucketId: Long,
    val panelistId: Long,
    val opportunityLoi: Long,
    val opportunityIncentive: String
) {
    /**
     * Copies the survey's estimatedLoi and amount into opportunityLoi and opportunityIncentive.
     */
    constructor(survey: Survey) : this(
        respondentBucketId = survey.respondentBucketId,
        panelistId = survey.panelistId,
        opportunityLoi = survey.estimatedLoi,
        opportunityIncentive = survey.amount
    )

    /**
     * Numbers are converted with toString, so panelistId 42 becomes "42". The keys match the
     * property names.
     */
    fun getAsQuery(): Map<String, String> = hashMapOf(
        "respondentBucketId" to respondentBucketId.toString(),
        "panelistId" to panelistId.toString(),
        "opportunityLoi" to opportunityLoi.toString(),
        "opportunityIncentive" to opportunityIncentive
    )
}

/*
 * Gson-read individual data: an advertising-id opt-in flag and a panel list.
 */
package com.welsavex.opinionapp.entities.response

import com.google.gson.annotations.SerializedName

data class GetIndividualData(
    @SerializedName("maidOptin")
    val allowAdvertisingId: Boolean,
    @SerializedName("panelInfo")
    val panelList: List<Panel>
) {

    /**
     * Rebuilt on every read, giving one panelistId per panel in list order.
     */
    val panelistIds: List<Long>
        get() {
            val result = ArrayList<Long>()
            for (panel in panelList) {
                result.add(panel.panelistId)
            }
            return result
        }

}

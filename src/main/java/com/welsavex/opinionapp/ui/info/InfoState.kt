/*
 * Screen state. OpenWebPage keeps its URL in the shared link field.
 */
package com.welsavex.opinionapp.ui.info

sealed class InfoState(var link: String? = null) {
    data class OpenWebPage(private val url: String?) : InfoState(url)
}

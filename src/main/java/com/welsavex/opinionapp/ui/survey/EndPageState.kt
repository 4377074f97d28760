/*
 * Lists the two outcomes an end page can show: success or error.
 */
package com.welsavex.opinionapp.ui.survey

enum class EndPageState {
    SUCCESS,
    ERROR_MESSAGE
}

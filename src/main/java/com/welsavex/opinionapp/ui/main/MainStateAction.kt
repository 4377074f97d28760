/*
 * Lists the user-driven requests carried by MainState.Action.
 */
package com.welsavex.opinionapp.ui.main

enum class MainStateAction {
    ACTION_SURVEY_TAKE,
    ACTION_SURVEY_DECLINE,
    ACTION_CLICKED_ACCOUNT,
    ACTION_CLICKED_INFO,
    ACTION_OPEN_GOOGLE_PLAY
}

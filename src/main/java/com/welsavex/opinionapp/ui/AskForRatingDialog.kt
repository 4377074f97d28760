package com.welsavex.opinionapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.welsavex.opinionapp.R
import com.google.android.material.button.MaterialButton

class AskForRatingDialog(private val listener: RatingDialogListener? = null) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_ask_for_rating, container, false)

        // Declining only closes the dialog, and the listener is never told.
        rootView.findViewById<MaterialButton>(R.id.button_negative).setOnClickListener {
            dismiss()
        }

        rootView.findViewById<MaterialButton>(R.id.button_positive).setOnClickListener {
            // The listener runs before dismiss, while the dialog is still shown. A dialog that the
            // system made again has no listener and tells its activity.
            (listener ?: activity as RatingDialogListener).onGiveAppRating()
            dismiss()
        }

        return rootView
    }

    companion object {
        const val DIALOG_TAG = "dialog_ask_for_rating"
    }

    interface RatingDialogListener {
        fun onGiveAppRating()
    }
}

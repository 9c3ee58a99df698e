/*
 * Shows a dialog with an indeterminate spinner and the text from helper.popupVal side by side, for
 * waiting periods where no percentage is known. Its content is built entirely in code within
 * onCreateDialog, and the only outside inputs are that text and the popup_background drawable.
 */
package com.example.aalberts_app.Loading

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.R

class showLoading : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        val progressBar = ProgressBar(requireContext()).apply {
            // Indeterminate mode keeps the spinner turning without any progress value being set.
            isIndeterminate = true
            layoutParams = LinearLayout.LayoutParams(100, 100)
        }

        val textView = TextView(requireContext()).apply {
            text = helper.popupVal
            textSize = 20f
            // The left padding keeps the text clear of the 100×100 spinner in the horizontal row.
            setPadding(16, 0, 0, 0)
        }

        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(progressBar)
            addView(textView)
            setPadding(10, 25, 10, 25)
        }

        builder.setView(layout).setCancelable(false)

        val dialog = builder.create()
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
        dialog.show()
        return dialog
    }

}

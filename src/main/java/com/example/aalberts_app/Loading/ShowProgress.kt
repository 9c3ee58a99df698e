/*
 * Shows a modal progress dialog with a title, a horizontal bar on a 0–100 scale and a percentage
 * label, and moves bar and label smoothly toward each value passed to updateProgress.
 * onCreateDialog must run before updateProgress, because it is what assigns the three
 * late-initialised views that updateProgress animates. Once a value of 100 or more arrives, a
 * second dialog with the success text from helper is shown, and its OK button dismisses this
 * fragment.
 */
package com.example.aalberts_app.Loading

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.R

class ShowProgress : DialogFragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var pourcent: TextView
    private lateinit var titre: TextView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 50, 50, 50)
            setBackgroundColor(ContextCompat.getColor(context, R.color.color_ineo_2))
            gravity = Gravity.CENTER
            // This rounded drawable replaces the plain colour set just above, so the panel ends up
            // with 25px corners.
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(context, R.color.color_ineo_2))
                cornerRadius = 25f
            }
        }

        // Titre du dialog
        titre = TextView(context).apply {
            text = helper.progressText
            textSize = 30f
            gravity = Gravity.CENTER
        }

        // Barre de progression
        progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                70
            ).apply {
                setMargins(0, 25, 0, 25)
            }
            max = 100
            progress = 0
            // The gray layer always fills the bar, while the ClipDrawable reveals the blue layer
            // from the start edge in proportion to the progress, e.g. 30 of max 100 shows the left
            // 30%.
            progressDrawable = LayerDrawable(
                arrayOf(
                    ColorDrawable(ContextCompat.getColor(context, R.color.gray)),  // Fond gris de la barre
                    ClipDrawable(
                        ColorDrawable(ContextCompat.getColor(context, R.color.ineo_dark_blue)),  // Progression
                        Gravity.START,
                        ClipDrawable.HORIZONTAL
                    )
                )
            )
        }

        // Affichage du pourcentage
        pourcent = TextView(context).apply {
            text = "0%"
            textSize = 25f
            gravity = Gravity.CENTER
        }

        // Ajout des éléments au layout
        layout.apply {
            addView(titre)
            addView(progressBar)
            addView(pourcent)
        }

        val dialog = AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .create()

        // A transparent window background lets the rounded corners of the layout show instead of
        // the default dialog frame.
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(ContextCompat.getColor(context, R.color.transparent))
        )

        return dialog
    }

    /**
     * Each call animates from the bar's current progress to value, so for a bar at 40 and value 70
     * both bar and label count 40→70 over 500 ms; if the fragment has no activity, nothing
     * happens.
     */
    fun updateProgress(value: Int) {
        activity?.runOnUiThread {
            // Animation fluide de la ProgressBar
            ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, value).apply {
                duration = 500 // Durée de l'animation en ms
                interpolator = DecelerateInterpolator() // Interpolateur fluide
                start()
            }

            // Animation fluide du pourcentage
            ValueAnimator.ofInt(progressBar.progress, value).apply {
                duration = 500 // Même durée que la barre
                addUpdateListener { animator ->
                    pourcent.text = "${animator.animatedValue}%" // Mettre à jour le texte
                }
                start()
            }

            // Si la progression est complète, afficher un message de succès après l'animation
            if (value >= 100) {
                // The 1000 ms delay is longer than the 500 ms animations, so the success dialog
                // appears only after the bar has visibly reached its end.
                Handler(Looper.getMainLooper()).postDelayed({
                    val dialogView = layoutInflater.inflate(R.layout.api_success, null)
                    val texteInfo = dialogView.findViewById<TextView>(R.id.text)

                    texteInfo.text = helper.apiSuccess // Message de succès

                    val builder = android.app.AlertDialog.Builder(context)
                        .setTitle("Information")
                        .setView(dialogView)
                        .setPositiveButton("OK") { _, _ ->
                            dismiss()
                        }

                    val dialog = builder.create()
                    dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dialog.show()
                }, 1000)
            }
        }
    }
}

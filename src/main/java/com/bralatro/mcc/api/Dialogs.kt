@file:JvmName("Dialogs")

package com.bralatro.mcc.api

import android.app.Activity
import android.content.res.Configuration
import android.text.InputType
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

/**
 * Call this on an Activity which is active and visible (e.g. on_resume) if you want to display
 * a dialog with text only
 *
 * @param dialogTitle The title of the dialog
 * @param dialogText The text of the dialog
 * @param dialogButtons An object containing positive, negative and neutral buttons for the dialog
 */
@JvmOverloads
fun Activity.showDialogWithText(
    dialogTitle: String,
    dialogText: String,
    dialogButtons: DialogButtons? = null
) {
    // The return inside this lambda leaves the whole function with Unit, which works because also
    // is inline.
    this.also { activity ->
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(dialogText)
        builder.setTitle(dialogTitle)

        // Without buttons the dialog gets a single OK button that only dismisses it.
        if (dialogButtons == null) {
            builder.setPositiveButton("OK") { _, _ -> }
        } else {
            // All three buttons are registered even when their text is empty; each lambda forwards
            // only if an action is set.
            builder.setPositiveButton(
                dialogButtons.positiveButtonText
            ) { dialog, which -> dialogButtons.positiveButtonAction?.onClick(dialog, which) }

            builder.setNegativeButton(
                dialogButtons.negativeButtonText
            ) { dialog, which -> dialogButtons.negativeButtonAction?.onClick(dialog, which) }

            builder.setNeutralButton(
                dialogButtons.neutralButtonText
            ) { dialog, which -> dialogButtons.neutralButtonAction?.onClick(dialog, which) }
        }
        // Create the AlertDialog object and show it
        return builder.create().show()
    }
}

/**
 * Call this on an Activity which is active and visible (e.g. on_resume)
 * Shows an AlertDialog containing a numerical EditText with hint and the given buttons; the
 * EditText has the id android.R.id.edit
 *
 * @param dialogTitle The title of the dialog
 * @param dialogHint The hint text for the EditText
 * @param dialogButtons An object containing the text and actions for the buttons
 */
@JvmOverloads
fun Activity.showDialogWithNumericalEditText(
    dialogTitle: String,
    dialogHint: String = "",
    dialogButtons: DialogButtons
) {
    // As above, the inner return exits the function, and builder.show() both creates and shows the
    // dialog.
    this.also { activity ->
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(dialogTitle)

        var input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        // This must follow the inputType assignment, which also installs the digit key listener;
        // setRawInputType changes only the type value and leaves that listener.
        input.setRawInputType(Configuration.KEYBOARD_12KEY)
        input.hint = dialogHint
        // A button action reads the typed number through this id, e.g.
        // (dialog as AlertDialog).findViewById<EditText>(android.R.id.edit)?.text
        input.id = android.R.id.edit
        // The EditText becomes the dialog's whole custom view, placed under the title.
        builder.setView(input)

        builder.setPositiveButton(
            dialogButtons.positiveButtonText
        ) { dialog, which -> dialogButtons.positiveButtonAction?.onClick(dialog, which) }

        builder.setNegativeButton(
            dialogButtons.negativeButtonText
        ) { dialog, which -> dialogButtons.negativeButtonAction?.onClick(dialog, which) }

        builder.setNeutralButton(
            dialogButtons.neutralButtonText
        ) { dialog, which -> dialogButtons.neutralButtonAction?.onClick(dialog, which) }

        // Create the AlertDialog object and show it
        builder.show()
    }
}

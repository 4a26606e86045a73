/*
 * Shows a time picker and merges the chosen hour and minute into the pending day from the shared
 * LiveData. A result in the future reopens the picker with a toast. Otherwise it posts a new model
 * with the confirmed time and the pending fields reset.
 */
package com.bralatro.datalogger.ui.sendreport

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import com.bralatro.mcc.api.extensionfunctions.log
import com.bralatro.mcc.api.extensionfunctions.toast

import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE

class ProblemTimePicker : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = newTimePickerDialog()

    /**
     * Also called from onTimeSet to reopen the picker after a rejected choice.
     */
    private fun newTimePickerDialog(): TimePickerDialog {
        // Use the current time as the default values for the picker
        val c = Calendar.getInstance()
        val hour = c.get(HOUR_OF_DAY)
        val minute = c.get(MINUTE)
        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(activity, this, hour, minute,
            DateFormat.is24HourFormat(activity))
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        log("datetime: $hourOfDay:$minute")
        val cal = Calendar.getInstance()
        // Starts from the day ProblemDatePicker stored, so seconds and milliseconds carry over
        // from that moment.
        cal.timeInMillis = ProblemMessageFragment.problemDataTimeMutableLiveData.value?.tempProblemDateTime!!
        cal.set(HOUR_OF_DAY, hourOfDay)
        cal.set(MINUTE, minute)

        val nowCal = Calendar.getInstance()
        // For example, picking 18:00 today at 17:30 is rejected, while 18:00 on an earlier day
        // passes.
        if (cal.timeInMillis > nowCal.timeInMillis) {
            newTimePickerDialog().show()
            toast("Time cannot be in the future")
        } else {
            // Pending 0 makes the observer take its no-op branch.
            ProblemMessageFragment.problemDataTimeMutableLiveData.postValue(
                ProblemDateTimeModel(
                    problemDateTime = cal.timeInMillis,
                    tempProblemDateTime = 0,
                    tempProblemFinished = true))
        }
    }
}

/*
 * Shows a date picker capped at the current moment and stores the chosen day in the shared
 * problemDataTimeMutableLiveData as a pending value with tempProblemFinished false. The companion
 * observer reacts to each model change. A nonzero pending value opens ProblemTimePicker to add the
 * hour and minute. A nonzero value still marked finished is reposted as unfinished. A zero value
 * does nothing.
 */
package com.bralatro.datalogger.ui.sendreport

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.bralatro.mcc.api.extensionfunctions.log

import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR

import kotlin.jvm.JvmStatic

class ProblemDatePicker : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(YEAR)
        val month = c.get(MONTH)
        val day = c.get(DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        val dialog = DatePickerDialog(activity, this, year, month, day)
        // Days after today are disabled here; the time picker separately rejects later hours on
        // today.
        dialog.datePicker.maxDate = System.currentTimeMillis()
        return dialog
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        log("datetime: $day $month $year")
        val cal = Calendar.getInstance()
        // Only the date fields change, so the hour, minute and second of the current clock remain;
        // month is zero-based, as DatePicker reports it.
        cal.set(year, month, day)
        // Setting tempProblemFinished false lets the observer's second branch open the time
        // picker, not the repost branch.
        ProblemMessageFragment.problemDataTimeMutableLiveData.postValue(ProblemMessageFragment.problemDataTimeMutableLiveData.value?.copy(
            tempProblemDateTime = cal.timeInMillis, tempProblemFinished = false))
    }

    companion object {

        @JvmStatic
        fun problemDateTimeObserver(fragment: Fragment): Observer<ProblemDateTimeModel> {
            return object : Observer<ProblemDateTimeModel> {
                override fun onChanged(problemDateTimeModel: ProblemDateTimeModel) {
                    val tempProblemDateTime = problemDateTimeModel.tempProblemDateTime
                    val tempProblemFinished = problemDateTimeModel.tempProblemFinished
                    when {
                        // For example, a model with pending 1000 and finished true is reposted as
                        // pending 1000, finished false, and the next change then opens the picker.
                        tempProblemDateTime != 0L && tempProblemFinished -> {
                            ProblemMessageFragment.problemDataTimeMutableLiveData.postValue(
                                ProblemMessageFragment.problemDataTimeMutableLiveData.value?.copy(
                                    tempProblemDateTime = tempProblemDateTime,
                                    tempProblemFinished = false))
                        }
                        tempProblemDateTime != 0L -> {
                            ProblemTimePicker().show(fragment.childFragmentManager, "timePicker")
                        }
                        else -> {
                            //do nothing
                        }
                    }
                }
            }
        }
    }
}

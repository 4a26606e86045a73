/*
 * Shows a questionnaire where the user rates the operator on a seek bar. A rating below 7 reveals
 * a group of issue choices, and choosing "other" also reveals a comment field. On submit, a
 * RateOperator is built and added to a snapshot of the service's current state; the event is then
 * queued, the queue saved, a send requested, and the back stack popped. Every helper looks its
 * views up through requireView, so each must run only after this fragment's view has been created.
 */
package com.bralatro.datalogger.ui.questionnaire

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.bralatro.datalogger.R
import com.bralatro.datalogger.tools.ThemeTools
import com.bralatro.datalogger.ui.CommonResources
import com.bralatro.datalogger.ui.setup.GridActivityExtensions
import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.extensionfunctions.toast
import com.bralatro.mcc.api.extensionfunctions.toastLong
import com.bralatro.mcc.api.questionnaire.RateOperator
import com.bralatro.mcc.api.queue.EventQueue
import com.bralatro.mcc.api.tools.BralatroLogger
import com.bralatro.mcc.api.types.DataCollection
import com.bralatro.mcc.api.ui.BoundFragment

class RateOperatorFeedbackFragment : BoundFragment(), GridActivityExtensions {
    override fun getRequirements() = GridActivityExtensions.DISABLE_WITH_COMPETITOR_SIM

    /**
     * This screen supplies no download request or URL; both overrides always return null.
     */
    override fun getDownloadRequest(c: Context, dc: DataCollection): String? = null
    override fun getDownloadUrl(c: Context, dc: DataCollection): String? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The layout is inflated without attaching it so the custom typeface can be applied to the
        // whole tree before it is returned.
        return (inflater.inflate(R.layout.fragment_feedback_questionnaire, container, false) as ViewGroup).apply {
            CommonResources.applyCustomTypeface(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // These header views belong to the hosting activity. The safe calls skip a step when the
        // activity or view is missing, but the back-button lookup uses !! and throws if there is
        // no activity.
        activity?.findViewById<TextView>(R.id.header_title_label)?.apply {
            visibility = View.VISIBLE
            text = getString(R.string.icon_feedback_questionnaire)
        }

        activity?.findViewById<LinearLayout>(R.id.header_btn_left_panel)?.visibility = View.VISIBLE
        (activity!!.findViewById<View>(R.id.header_btn_back) as ImageButton).setOnClickListener {
            onBackKeyPressed()
        }

        activity?.findViewById<Button>(ua.kyivstar.networkexpert.R.id.buttonSubmitFeedback)
            ?.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(activity))
        activity?.findViewById<LinearLayout>(R.id.header_btn_right_panel)?.visibility = View.VISIBLE

        // The question resource is a format pattern that receives the themed operator name.
        val question = resources.getString(R.string.feedback_rate_operator_question)
        val operatorName = ThemeTools.getThemedString(activity, R.attr.themeOperatorName, "operator")
        requireView()
                .findViewById<TextView>(R.id.textViewFeedbackQuestion)
                .text = String.format(question, operatorName)

        requireView()
                .findViewById<SeekBar>(R.id.seekBarRating)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // The threshold is 7. For example, progress 6 shows the issue choices,
                        // while 7 hides them along with the comment field. The label is rewritten
                        // on every change, whether or not the user caused it.
                        if (progress < 7) {
                            showReasons()
                        } else {
                            hideAllReasons()
                        }
                        requireView()
                                .findViewById<TextView>(R.id.textViewRatingCurrent)
                                .text = "$progress"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })

        // Sets the label from the starting progress, because the listener only reports later
        // changes.
        requireView()
                .findViewById<TextView>(R.id.textViewRatingCurrent)
                .text = "${requireView().findViewById<SeekBar>(R.id.seekBarRating).progress}"

        val radioGroup = requireView().findViewById<RadioGroup>(ua.kyivstar.networkexpert.R.id.feedbackRadioGroup)
        // Keeps the comment field visible only while "other" is checked. Clearing the check also
        // triggers this listener and hides the field.
        radioGroup.setOnCheckedChangeListener { _, checkedId: Int ->
            if (radioGroup.checkedRadioButtonId != R.id.radioButtonOther) {
                hideComment()
            } else {
                showComment()
            }
        }

        requireView()
                .findViewById<Button>(R.id.buttonSubmitFeedback)
                .setOnClickListener {
                    // create and send RateOperator object to service
                    val progressRating = requireView().findViewById<SeekBar>(R.id.seekBarRating).progress
                    // Ratings of 7 or more always send an empty reason, whatever is checked. Below
                    // 7, the checked button is mapped to a fixed reason code, and no selection
                    // gives "".
                    val issue = if (progressRating >= 7) "" else when (radioGroup.checkedRadioButtonId) {
                        R.id.radioButton -> "poor_indoor_coverage"
                        R.id.radioButton2 -> "slow_data_speed"
                        R.id.radioButton3 -> "poor_call_quality"
                        R.id.radioButton4 -> "dropped_calls"
                        R.id.radioButton5 -> "no_coverage"
                        R.id.radioButtonOther -> "other"
                        else -> ""
                    }
                    // Below 7 with no issue chosen, a toast is shown and nothing is submitted.
                    if (issue == "" && progressRating < 7) {
                        activity?.let { it.toast("You must select an issue to continue") }
                        return@setOnClickListener // stop here.
                    }
                    // Below 7, the comment is read from the field whether or not it is currently
                    // shown.
                    val comment = if (progressRating >= 7) "" else requireView().findViewById<EditText>(R.id.editTextComment).text.toString()
                    val rateOperatorEvent = RateOperator(rating=progressRating, comment=comment, reason=issue)
                    submitFeedback(rateOperatorEvent)

                    // After submitting, the choice, the reason views and the comment text are
                    // reset, and a confirmation toast is shown.
                    radioGroup.clearCheck()
                    hideAllReasons()
                    requireView().findViewById<EditText>(R.id.editTextComment).setText("")
                    activity?.let { it.toastLong(getString(R.string.questionnaire_feedback_response)) }
                }

        hideAllReasons()
    }

    private fun showRatingRadioGroup(rating: Float) {
        if (rating < 3.5) {
            showReasons()
        } else {
            hideAllReasons()
        }
    }

    /**
     * The order is: fill the snapshot, log it as JSON, add it to the event queue, save the queue,
     * log the queue, request a send, and finally leave the screen.
     */
    private fun submitFeedback(rateOperatorEvent: RateOperator) {
        // Take a snapshot of the current state as the event data
        val service: MccService = getService()
        val datacollection: DataCollection = service.currentStateSnapshot
        // Tags the snapshot as a rate-operator questionnaire and stores the answer as XML under
        // "questionnairedata".
        datacollection.putString("type", "rate_operator")
        datacollection.putString("questionnairedata", rateOperatorEvent.toXmlString())
        datacollection.setEventType(DataCollection.EVENT_TYPE_QUESTIONNAIRE, DataCollection.EVENT_SUBTYPE_QUESTIONNAIRE_RATE_OPERATOR)
        BralatroLogger.getInstance().log("event_json", datacollection.toJsonString())

        val queue = EventQueue.getInstance(activity)
        // The queue is saved immediately after the add and before sendData is called.
        queue.add(activity, datacollection)
        queue.saveQueue(activity)

        BralatroLogger.getInstance().log("questionnaire_event", queue.toJsonEventQueueString(1000).string)
        service.sendData()

        goBack()
    }

    /**
     * INVISIBLE hides these views but keeps their layout space, so the screen does not shift when
     * they are toggled.
     */
    fun hideAllReasons() {
        requireView().findViewById<TextView>(R.id.textViewSelectIssue).visibility = View.INVISIBLE
        requireView().findViewById<RadioGroup>(R.id.feedbackRadioGroup).visibility = View.INVISIBLE
        requireView().findViewById<EditText>(R.id.editTextComment).visibility = View.INVISIBLE
    }

    /**
     * The comment field is restored only if "other" is already checked. Otherwise it stays hidden
     * until that choice is made.
     */
    fun showReasons() {
        requireView().findViewById<View>(R.id.textViewSelectIssue).visibility = View.VISIBLE
        requireView().findViewById<RadioGroup>(R.id.feedbackRadioGroup).visibility = View.VISIBLE
        if (requireView().findViewById<RadioGroup>(R.id.feedbackRadioGroup).checkedRadioButtonId == R.id.radioButtonOther) {
            showComment()
        }
    }

    fun hideComment() {
        requireView().findViewById<EditText>(R.id.editTextComment).visibility = View.INVISIBLE
    }

    fun showComment() {
        requireView().findViewById<EditText>(R.id.editTextComment).visibility = View.VISIBLE
    }

    private fun resetReasons() {}


    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Returns to the previous screen. It does nothing when the fragment has no fragment manager.
     */
    fun goBack() {
        fragmentManager?.popBackStack()
    }
}

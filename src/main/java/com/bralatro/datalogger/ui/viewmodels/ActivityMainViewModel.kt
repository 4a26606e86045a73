/*
 * Switches the given activity's header between a logo-only state and a titled state with a back
 * button. Every lookup is null-safe, so a null activity or a missing view is skipped silently.
 */
package com.bralatro.datalogger.ui.viewmodels

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel

import com.bralatro.datalogger.R

class ActivityMainViewModel : ViewModel() {
    /**
     * Hides the title, back and menu buttons with INVISIBLE, so they keep their layout space.
     */
    fun showLogo(activity: FragmentActivity?) {
        val logo = activity?.findViewById<ImageView>(R.id.header_title_logo_large)
        val textTitle = activity?.findViewById<TextView>(R.id.header_title_label)
        val headerBack = activity?.findViewById<ImageButton>(R.id.header_btn_back)
        val headerMenu = activity?.findViewById<ImageButton>(R.id.header_btn_menu)

        logo?.visibility = View.VISIBLE
        textTitle?.visibility = View.INVISIBLE
        headerBack?.visibility = View.INVISIBLE
        headerMenu?.visibility = View.INVISIBLE
    }

    /**
     * Leaves the menu button's visibility as it was.
     */
    fun setTitle(titleText: String, activity: FragmentActivity?) {
        val logo = activity?.findViewById<ImageView>(R.id.header_title_logo_large)
        val textTitle = activity?.findViewById<TextView>(R.id.header_title_label)
        val headerBack = activity?.findViewById<ImageButton>(R.id.header_btn_back)

        textTitle?.text = titleText

        logo?.visibility = View.INVISIBLE
        textTitle?.visibility = View.VISIBLE
        headerBack?.visibility = View.VISIBLE
    }
}

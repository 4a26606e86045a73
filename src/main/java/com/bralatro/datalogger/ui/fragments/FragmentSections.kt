package com.bralatro.datalogger.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralatro.datalogger.R
import com.bralatro.datalogger.ui.recyclerviewviewholders.GridSectionAdapter
import com.bralatro.datalogger.ui.viewmodels.ActivityMainViewModel
import com.bralatro.datalogger.ui.viewmodels.SectionStructure

/**
 * Shows the tiles of one section of SectionStructure, named by the "section" argument (one of its
 * section keys), in the same two-column grid FragmentHome uses for its main tiles. The "title"
 * argument goes into the header.
 */
class FragmentSections : Fragment() {

    private val activityMainViewModel: ActivityMainViewModel by lazy {
        ViewModelProviders.of(this).get(ActivityMainViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sections, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val sectionKey = arguments!!.getString("section")!!
        val subsections = SectionStructure.sections(activity as AppCompatActivity)[sectionKey]

        view!!.findViewById<RecyclerView>(R.id.recyclerViewSections)!!.apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(context, 2)
            adapter = GridSectionAdapter(activity as AppCompatActivity, subsections!!)
        }

        // The activity's back stack listener cannot find this fragment by name, so the header
        // title is set here, each time the view is created.
        arguments?.getString("title")?.let {
            activityMainViewModel.setTitle(it, activity)
        }
        activity?.findViewById<ImageButton>(R.id.header_btn_back)?.setOnClickListener {
            activity?.onBackPressed()
        }
    }
}

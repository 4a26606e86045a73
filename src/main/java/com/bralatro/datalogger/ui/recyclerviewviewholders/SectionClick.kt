/*
 * Fills a row's title and icon like ListSectionAdapter, then attaches a click handler that takes
 * the first defined target in a fixed order. A non-blank subsection ID opens a new
 * FragmentSections with that ID and title. Otherwise a fragment class is opened, and after that an
 * action is run. When none of these is set, a toast is shown.
 */
package com.bralatro.datalogger.ui.recyclerviewviewholders

import androidx.appcompat.app.AppCompatActivity

import com.bralatro.datalogger.ui.extensionfunctions.replaceNewInstance
import com.bralatro.datalogger.ui.fragments.FragmentSections
import com.bralatro.mcc.api.extensionfunctions.toast

object SectionClick {
    fun sectionClicked(myDataset: List<SubsectionsViewHolder>, activity: AppCompatActivity?, holder: ListSectionAdapter.Subsection, position: Int){
        holder.textViewTitle.text = myDataset[position].title
        holder.imageViewLogo.setImageDrawable(holder.cardView.resources.getDrawable(myDataset[position].icon))
        holder.cardView.setOnClickListener {
            // isNotBlank means an ID made only of spaces falls through to the later branches.
            if (myDataset[position].subsectionId.isNotBlank()) {
                FragmentSections().replaceNewInstance(
                    activity,
                    myDataset[position].subsectionId,
                    mapOf(Pair("section", myDataset[position].subsectionId), Pair("title", myDataset[position].title))
                ) /*send subsection parameters to subsection screen*/
            } else if (myDataset[position].fragmentToNavigateTo != null) {
                // The second argument is the class's toString form, for example "class " followed
                // by its full name.
                myDataset[position].fragmentToNavigateTo?.replaceNewInstance(
                    activity,
                    myDataset[position].fragmentToNavigateTo.toString(),
                    myDataset[position].fragmentExtras
                )
            } else if (myDataset[position].action != null) {
                myDataset[position].action?.invoke()
            } else
                holder.cardView.context.toast("no action defined yet")
        }
    }
}

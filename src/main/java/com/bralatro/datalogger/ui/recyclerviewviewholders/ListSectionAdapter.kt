/*
 * Shows the same kind of section entries as rows, using a separate row layout with a separator
 * line between rows. Creation inflates a row and finds its title, icon and separator views.
 * Binding fills them for a position, sets the separator's visibility and attaches a click
 * listener. The listener passes the list, position and activity to whenClicked.
 */
package com.bralatro.datalogger.ui.recyclerviewviewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bralatro.datalogger.R

class ListSectionAdapter(
    private val activity: AppCompatActivity?,
    private val myDataset: List<SubsectionsViewHolder>
) : RecyclerView.Adapter<ListSectionAdapter.Subsection>() {

    /**
     * Keeps the row root and its child views. separator is nullable because findViewById returns
     * null when the inflated layout has no view with that ID.
     */
    class Subsection(
        val cardView: ConstraintLayout,
        val textViewTitle: TextView,
        val imageViewLogo: ImageView,
        val separator: FrameLayout?
    ) :
        RecyclerView.ViewHolder(cardView)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): Subsection {

        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cardview_subsection_item, parent, false) as ConstraintLayout

        val textViewTitle = adapterLayout.findViewById<TextView>(R.id.textViewTitle)
        val imageViewLogo = adapterLayout.findViewById<ImageView>(R.id.imageViewLogo)
        val separator = adapterLayout.findViewById<FrameLayout>(R.id.separator)
        return Subsection(adapterLayout, textViewTitle, imageViewLogo, separator)
    }

    override fun onBindViewHolder(holder: Subsection, position: Int) {
        holder.textViewTitle.text = myDataset[position].title
        holder.imageViewLogo.setImageDrawable(holder.cardView.resources.getDrawable(myDataset[position].icon))
        // Shows the separator on every row but the last, where it is hidden. The safe call leaves
        // rows without a separator untouched, whatever the position.
        holder.separator?.visibility =
            if (position == myDataset.lastIndex) View.GONE else View.VISIBLE

        // Each bind sets a new listener, so a recycled row reports the position it was last bound
        // to.
        holder.cardView.setOnClickListener {
            whenClicked(myDataset, position, activity!!, it)
        }
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}

/*
 * Shows section entries as cards with a title and icon, and passes each card's click to
 * whenClicked with the whole list, the position and the activity. RecyclerView calls
 * onCreateViewHolder to inflate a card and find its views once, then onBindViewHolder to fill them
 * for each position.
 */
package com.bralatro.datalogger.ui.recyclerviewviewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bralatro.datalogger.R

class GridSectionAdapter(
    private val activity: AppCompatActivity?,
    private val myDataset: List<SubsectionsViewHolder>
) : RecyclerView.Adapter<GridSectionAdapter.SectionsViewHolder>() {

    class SectionsViewHolder(
        val cardView: CardView,
        val textViewTitle: TextView,
        val imageViewLogo: ImageView
    ) :
        RecyclerView.ViewHolder(cardView)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SectionsViewHolder {

        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cardview_section_item, parent, false) as CardView

        val textViewTitle = adapterLayout.findViewById<TextView>(R.id.textViewTitle)
        val imageViewLogo = adapterLayout.findViewById<ImageView>(R.id.imageViewLogo)
        return SectionsViewHolder(adapterLayout, textViewTitle, imageViewLogo)
    }

    override fun onBindViewHolder(holder: SectionsViewHolder, position: Int) {
        holder.textViewTitle.text = myDataset[position].title
        // icon is read as a drawable resource ID, so each entry needs a valid one or binding
        // fails.
        holder.imageViewLogo.setImageDrawable(holder.cardView.resources.getDrawable(myDataset[position].icon))
        holder.cardView.setOnClickListener {
            // Clicks need a non-null activity; the !! runs only when a card is tapped, not at bind
            // time.
            whenClicked(myDataset, position, activity!!, it)
        }
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}

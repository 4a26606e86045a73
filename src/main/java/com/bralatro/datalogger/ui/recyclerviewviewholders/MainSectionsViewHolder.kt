/*
 * Holds one section entry: its title, icon resource and optional subsection ID, fragment class or
 * action.
 */
package com.bralatro.datalogger.ui.recyclerviewviewholders

import com.bralatro.mcc.api.ui.BoundFragment

data class MainSectionsViewHolder(
  val title: String, val icon: Int, val subsectionId: String = "",
  val fragmentToNavigateTo: Class<BoundFragment>? = null, val action: (() -> Unit)? = null,
)

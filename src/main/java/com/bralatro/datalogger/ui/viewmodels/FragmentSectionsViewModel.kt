/*
 * Declares a ViewModel with one no-argument method whose body is empty.
 */
package com.bralatro.datalogger.ui.viewmodels

import androidx.lifecycle.ViewModel

class FragmentSectionsViewModel : ViewModel() {

    fun populateRecyclerViewForSectionName() {
    }
}

/*
 * Loads FAQ entries from two string-array resources, pairing each header with the content at the
 * same index. Each entry is kept in order in a list and also in a map keyed by its index as a
 * string.
 */
package com.bralatro.datalogger.ui.fragments.dummy

import android.content.Context
import com.bralatro.datalogger.R

class DummyContentFaqs(context: Context) {

    /**
     * A list of dummy items.
     */
    val ITEMS: MutableList<DummyItemFaqs> = mutableListOf()
    /**
     * A map of dummy items, by ID.
     */
    val ITEM_MAP: MutableMap<String, DummyItemFaqs> = HashMap()

    private val COUNT = 25

    init {
        val faqsHeader = context.resources.getStringArray(R.array.faqs_list_header_values)
        val faqsContent = context.resources.getStringArray(R.array.faqs_list_content_values)
        // The content array must have at least as many entries as the header array. For example,
        // index 2 becomes id "2" with header[2] and content[2], and every item starts with visible
        // set to false.
        for (i in faqsHeader.indices) {
            this.addItem(createDummyItem(i, faqsHeader[i], faqsContent[i], false))
        }
    }

    private fun addItem(item: DummyItemFaqs) {
        ITEMS.add(item)
        ITEM_MAP[item.id] = item
    }

    private fun createDummyItem(position: Int, header: String, content: String, visible: Boolean): DummyItemFaqs {
        return DummyItemFaqs(position.toString(), header, content, visible)
    }

    data class DummyItemFaqs(val id: String, val header: String, val content: String, var visible: Boolean)

}

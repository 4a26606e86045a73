/*
 * Holds a coverage rating with an optional technology and comment, and turns it into a one-line
 * XML questionnaire of type rate_coverage. Unlike the app and operator ratings, it has no uid.
 */
package com.bralatro.mcc.api.questionnaire

import android.text.TextUtils

data class RateCoverage(
    val rating: Int,
    val technology: String = "",
    val comment: String = ""
) {
    /**
     * Technology and comment are HTML-escaped, and empty values give empty elements. Rating is
     * written as a plain integer, with no range check.
     */
    fun toXmlString(): String {
        var xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        xmlString += "<Questionnaire>"
        xmlString += "<Type>"
        xmlString += "rate_coverage"
        xmlString += "</Type>"
        xmlString += "<Rating>"
        xmlString += rating
        xmlString += "</Rating>"
        xmlString += "<Technology>"
        xmlString += TextUtils.htmlEncode(technology)
        xmlString += "</Technology>"
        xmlString += "<Comment>"
        xmlString += TextUtils.htmlEncode(comment)
        xmlString += "</Comment>"
        xmlString += "</Questionnaire>"
        return xmlString
    }
}

/*
 * Holds an app rating with an optional reason and comment, and turns it into a one-line XML
 * questionnaire of type rate_app. The uid defaults to the creation time in milliseconds, as a
 * string.
 */
package com.bralatro.mcc.api.questionnaire

import android.text.TextUtils

data class RateApp(
    val uid: String = System.currentTimeMillis().toString() + "",
    val rating: Int,
    val reason: String = "",
    val comment: String = ""
) {
    /**
     * Builds the XML by joining fixed tags. Reason and comment are HTML-escaped, so markup
     * characters in user text keep the document well formed. Rating is written unchecked as a
     * decimal integer.
     */
    fun toXmlString(): String {
        var xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        xmlString += "<Questionnaire>"
        xmlString += "<Type>"
        xmlString += "rate_app"
        xmlString += "</Type>"
        xmlString += "<Rating>"
        xmlString += rating
        xmlString += "</Rating>"
        xmlString += "<Reason>"
        xmlString += TextUtils.htmlEncode(reason)
        xmlString += "</Reason>"
        xmlString += "<Comment>"
        xmlString += TextUtils.htmlEncode(comment)
        xmlString += "</Comment>"
        xmlString += "</Questionnaire>"
        return xmlString
    }
}

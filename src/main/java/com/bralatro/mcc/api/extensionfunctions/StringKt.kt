/*
 * Wraps a string in double quotes on both sides, or on only the leading or only the trailing side.
 */
@file:JvmName("StringKt")

package com.bralatro.mcc.api.extensionfunctions

private const val quot = "\""

@Suppress("UNUSED")
fun String.withQuotationMarks(): String = "$quot$this$quot"
fun String.withQuotationMarksBefore(): String = "$quot$this"
fun String.withQuotationMarksAfter(): String = "$this$quot"

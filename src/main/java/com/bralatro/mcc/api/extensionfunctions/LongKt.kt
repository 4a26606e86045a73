/*
 * Clamps Long values: negatives become a chosen default, and values above a threshold become that
 * threshold.
 */
@file:JvmName("LongKt")

package com.bralatro.mcc.api.extensionfunctions

@JvmOverloads
fun Long.asNonNegative(defaultValue: Long = 0L): Long {
    return if (this < 0L) {
        defaultValue
    } else {
        this
    }
}

/**
 * For example 12.withAMaxOf(10) gives 10, while -3 stays -3 because there is no lower bound.
 */
fun Long.withAMaxOf(threshold: Long): Long =
    if (this > threshold) {
        threshold
    } else {
        this
    }

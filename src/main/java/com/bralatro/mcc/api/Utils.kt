@file:JvmName("Utils")

package com.bralatro.mcc.api

import kotlin.math.roundToInt

/*
* Some utility functions for converting between types.
* */
fun Any?.anyToString(): String { return this.toString() }

/**
 * Ties round toward positive infinity (2.5 gives 3, -2.5 gives -2). NaN throws, and out-of-range
 * values clamp to the Int limits.
 */
fun Double.doubleToInt(): Int {
    return this.roundToInt()
}

/**
 * Keeps the low 16 bits: 70000 becomes 4464.
 */
fun Int.intToShort(): Short {
    return this.toShort()
}

/**
 * Keeps the low 32 bits: 4294967297L becomes 1.
 */
fun Long.longToInt(): Int {
    return this.toInt()
}

/*
 * Constant true and false properties readable on any receiver, null included.
 */
@file:JvmName("BooleanKt")

package com.bralatro.mcc.api.extensionfunctions

@Suppress("UNUSED")
val Any?.YES
    get() = true

@Suppress("UNUSED")
val Any?.NO
    get() = false

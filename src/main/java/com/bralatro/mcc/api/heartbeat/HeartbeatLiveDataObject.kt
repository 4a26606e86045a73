/*
 * Holds a uid with an epoch-millisecond timestamp, defaulting to creation time; copy() keeps the
 * original timestamp.
 */
package com.bralatro.mcc.api.heartbeat

data class HeartbeatLiveDataObject(
    val uid: String,
    val timestamp: Long = System.currentTimeMillis()
)

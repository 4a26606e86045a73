/*
 * Forwards messages from any object to the shared BralatroLogger instance at four levels: plain,
 * error, exception and info. Each function compares its tag argument with "kanto". The default
 * yields the receiver's runtime class name as the tag, and any other value yields "kanto", so the
 * argument's own text is never passed to the logger. @JvmOverloads lets Java callers leave out the
 * tag.
 */
@file:JvmName("AnyKt")

package com.bralatro.mcc.api.extensionfunctions

import com.bralatro.mcc.api.tools.BralatroLogger

/**
 * Serves both as the default tag and as the value every branch below compares against.
 */
private const val LOG_TAG = "kanto"

@JvmOverloads
fun Any.log(
    stringToLog: String,
    tag: String = LOG_TAG
) {
    if (tag != LOG_TAG) {
        BralatroLogger.getInstance().log(LOG_TAG, stringToLog)
    } else {
        BralatroLogger.getInstance().log(this.javaClass.name, stringToLog)
    }
}

@JvmOverloads
fun Any.logError(
    stringToLog: String,
    tag: String = LOG_TAG
) {
    if (tag != LOG_TAG) {
        BralatroLogger.getInstance().logError(LOG_TAG, stringToLog)
    } else {
        BralatroLogger.getInstance().logError(this.javaClass.name, stringToLog)
    }
}

@JvmOverloads
fun Any.logException(
    stringToLog: String,
    tag: String = LOG_TAG
) {
    if (tag != LOG_TAG) {
        BralatroLogger.getInstance().logException(LOG_TAG, stringToLog)
    } else {
        BralatroLogger.getInstance().logException(this.javaClass.name, stringToLog)
    }
}

@JvmOverloads
fun Any.logInfo(
    stringToLog: String,
    tag: String = LOG_TAG
) {
    if (tag != LOG_TAG) {
        BralatroLogger.getInstance().logInfo(LOG_TAG, stringToLog)
    } else {
        BralatroLogger.getInstance().logInfo(this.javaClass.name, stringToLog)
    }
}

/*
 * Holds one application Context in a static field; set it before any read.
 */
package com.bralatro.mcc.api

import android.content.Context

class AppContext {
    companion object {
        @JvmStatic
        lateinit var context: Context
            @JvmName("setApplicationContext") set

        fun noOp(){
        }
    }
}

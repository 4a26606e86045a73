package com.bralatro.datalogger.ui

import android.app.Application
import android.content.Context
import com.bralatro.mcc.api.AppContext

/**
 * The manifest's application class. Keeps the application context for code that has no context
 * of its own (SectionStructure, FragmentHome), and hands it to the library's AppContext, which the
 * permission helpers read before MccService (which also sets it) has started.
 */
class BaseApplication : Application() {

    companion object {
        /**
         * Set in onCreate, before any activity is created; reading it earlier throws.
         */
        lateinit var baseApplicationContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        baseApplicationContext = applicationContext
        AppContext.context = applicationContext
    }
}

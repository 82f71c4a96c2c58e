package com.briridor.common.repository.interfaces

import android.content.Context

/** Keeps the application context for the Briridor components. */
class GlobalAppContext private constructor(internal val applicationContext: Context) {
    companion object {
        @Volatile
        private var instance: GlobalAppContext? = null

        /** The holder of [context]'s application context, replaced when the application changes. */
        @Synchronized
        fun getInstance(context: Context): GlobalAppContext {
            val appContext = context.applicationContext ?: context
            return instance?.takeIf { it.applicationContext === appContext }
                ?: GlobalAppContext(appContext).also { instance = it }
        }
    }
}

package com.briridor.common.utility

import android.util.Log
import com.briridor.common.Common

/**
 * Logging front end for the Briridor libraries. All lines go to android.util.Log under one tag;
 * verbose and debug lines only while [Common.SDK_LOGCONFIG_DEBUG_BUILD] is set.
 */
class Logger {
    companion object Forest {
        private const val TAG = "Briridor"

        fun v(message: String) {
            if (Common.SDK_LOGCONFIG_DEBUG_BUILD) Log.v(TAG, message)
        }

        fun d(message: String) {
            if (Common.SDK_LOGCONFIG_DEBUG_BUILD) Log.d(TAG, message)
        }

        fun i(message: String) {
            Log.i(TAG, message)
        }

        fun w(message: String) {
            Log.w(TAG, message)
        }

        fun e(message: String) {
            Log.e(TAG, message)
        }

        fun e(throwable: Throwable, message: String) {
            Log.e(TAG, message, throwable)
        }
    }
}

/*
 * Runs PlayAssureManager start-up as a suspend sequence: common components first, then system
 * resources, then the web server when playAssureSession is set, and finally an authentication
 * check that decides the engine state. Failures are reported as download error events and
 * announced to listeners on the main dispatcher before the sequence stops. The steps share manager
 * state such as engineStatus, sourceURL and eventRepository, and initializeJob is cleared only
 * after initializeEngine returns.
 */
package com.briridor.playassure

import com.briridor.common.CommonFunctions
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.utility.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Contains the logic used to perform the steps of actual initialization.
 */

@Suppress("LongMethod")
internal suspend fun PlayAssureManager.runInitialization() {
    initializeEngine()
    initializeJob = null
}

@Suppress("LongMethod","CyclomaticComplexMethod")
private suspend fun PlayAssureManager.initializeEngine() {
    // These hold the details of whichever step fails. Throwable().stackTrace[0] captures the
    // current frame so that the event records this file and line.
    var source : StackTraceElement? = null
    var message = ""
    var code =  PlayAssureErrorCategory.PlayAssureErrorCode.PARAMETER_ERROR
    //Start the SDK
    try {
        CommonFunctions.initializeBriridorCommonComponents(context.applicationContext)
    } catch (ex: Exception) {
        source = Throwable().stackTrace[0]
        message = "Unable to start PlayAssureManager. Exception raised initializing Briridor Common Components: ${ex.message}"
        code = PlayAssureErrorCategory.PlayAssureErrorCode.PARAMETER_ERROR
        Logger.e(message)
        engineStatus = PlayAssureEngineState.Errored
        @Suppress("DeferredResultUnused")
        reportError(source, message, code)
        withContext(Dispatchers.Main) {
            this@initializeEngine.notifyEngineStatus()
        }
    }
    // The catch above sets Errored, so this return skips the remaining steps after a
    // common-component failure.
    if(engineStatus == PlayAssureEngineState.Errored) return
    var initializationResult = initializeSystemResources()
    if(initializationResult == InitializationResult.SUCCESS) {
        if (playAssureSession) {
            initializationResult = startWebServer()
            if(initializationResult != InitializationResult.SUCCESS) {
                source = Throwable().stackTrace[0]
                message = "Error Starting Web Server"
                code = PlayAssureErrorCategory.PlayAssureErrorCode.WEB_SERVER_STARTUP_FAILURE
            }
        }
    } else {
        source = Throwable().stackTrace[0]
        message = "Error Initializing System Resources"
        code = PlayAssureErrorCategory.PlayAssureErrorCode.PARAMETER_ERROR
    }

    // Only resource or web server failures reach this point, and they are passed to
    // notifyInitializationComplete on the main thread; this function does not announce a
    // successful result.
    if(initializationResult != InitializationResult.SUCCESS) {
        @Suppress("DeferredResultUnused")
        reportError(source, message, code)
        withContext(Dispatchers.Main) {
            this@initializeEngine.notifyInitializationComplete(initializationResult)
        }
    }

    if(initializationResult != InitializationResult.SUCCESS) return

    // Are we licensed / authenticated?
    val authStatus = CommonFunctions.checkBriridorCommonComponentsAuthenticationStatus(context)
    Logger.d("Authentication Status: $authStatus")
    when(authStatus) {
        // Codes 0 and 4 set the engine to Unregistered. An error is reported only when a source
        // URL was given, but listeners are always notified of the new state.
        0, 4 -> {
            // Not registered
            engineStatus = PlayAssureEngineState.Unregistered
            if(sourceURL.isNotEmpty()) {
                source = Throwable().stackTrace[0]
                message = "Error Registering PlayAssure"
                code = PlayAssureErrorCategory.PlayAssureErrorCode.NOT_AUTHENTICATED
                reportError(source, message, code)
            }
            withContext(Dispatchers.Main) {
                this@initializeEngine.notifyEngineStatus()
            }
        }
        1 -> {
            //Authenticated. Check whether a source URL was provided
            if(sourceURL.isNotEmpty()) {
                // Processing starts before reporter registration. Without a source URL, the
                // manager shuts down after initializing only.
                startSDKProcessing()
                if (playAssureSession)
                    PlayStatsEventData.registerReporter(streamingUrl, this@initializeEngine)
            } else {
                Logger.w("No source url provided, initializing only and shutting down PlayAssure manager.")
                this@initializeEngine.shutdown()
            }
        }
        // Codes 2 and 3 mark the engine Unlicensed, then report and notify before shutdown, so
        // listeners see the state before the manager stops.
        2, 3 -> {
            //No valid license. Report an error and shut down
            source = Throwable().stackTrace[0]
            message = "No Valid License Provided. PlayAssure Manager has only been initialized and will now shutdown."
            code = PlayAssureErrorCategory.PlayAssureErrorCode.NOT_AUTHENTICATED
            Logger.e(message)
            engineStatus = PlayAssureEngineState.Unlicensed
            reportError(source, message, code)

            withContext(Dispatchers.Main) {
                this@initializeEngine.notifyEngineStatus()
            }
            this@initializeEngine.shutdown()
        }
    }

}

/**
 * Logs instead when eventRepository is null or the event call returns null. A null source leaves
 * the file name and line null in the event.
 */
private fun PlayAssureManager.reportError(source: StackTraceElement?, message: String, code: PlayAssureErrorCategory.PlayAssureErrorCode) {
    eventRepository?.createDownloadErrorEvent(
        null,
        null,
        PlayAssureErrorCategory.DefaultError(
            source?.fileName,
            source?.lineNumber,
            code,
            message
        )
    ) ?: run {
        Logger.e("Unable to create download error event: Source ${source?.fileName} (${source?.lineNumber}) $code $message")
    }
}

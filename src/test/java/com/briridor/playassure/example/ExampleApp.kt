package com.briridor.playassure.example

import android.content.Context
import android.os.Looper
import com.briridor.playassure.InitializationResult
import com.briridor.playassure.PlayAssureConfig
import com.briridor.playassure.PlayAssureEngineState
import com.briridor.playassure.PlayAssureError
import com.briridor.playassure.PlayAssureManager
import com.briridor.playassure.PlayAssureStatus
import com.briridor.playassure.PlayAssureStatusInfoImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's short example: an app's part, with Robolectric as the device. Run it with
 * `mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private val sourceUrl = "http://127.0.0.1:8080/video/master.m3u8"

    private val observer = object : PlayAssureStatus {
        @Volatile var state: PlayAssureEngineState? = null
        override fun reportEngineStatusChanged(state: PlayAssureEngineState) { this.state = state; println("observer: engine $state") }
        override fun initializationComplete(result: InitializationResult) = println("observer: initialization $result")
        override fun reportPlaybackThrottled(throttled: Boolean) = println("observer: throttled $throttled")
        override fun bitrateChangeReported(info: PlayAssureStatusInfoImpl) = println("observer: bitrate ${info.iVideoStreams}")
        override fun progressReported(info: PlayAssureStatusInfoImpl) = println("observer: progress ${info.iVideoStreams}")
        override fun reportParsingSuccess() = println("observer: manifest parsed")
        override fun reportParsingFail(error: PlayAssureError, message: String) = println("observer: parsing failed $message")
        override fun reportNetworkFail() = println("observer: network failed")
        override fun reportPlaybackFail(error: PlayAssureError, message: String) = println("observer: playback failed $message")
    }

    /** Lets the main thread deliver the observer's calls until [state] arrives. */
    private fun awaitState(state: PlayAssureEngineState) {
        val end = System.currentTimeMillis() + 20000
        while (observer.state != state && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        val registry = context.getSharedPreferences("briridor_registry", Context.MODE_PRIVATE)
        val config = PlayAssureConfig.Builder(context).playAssureObserver(observer).build()

        // A PlayAssure session for the source
        registry.edit().putString("a_b_playback_percentage_override", "1").commit()
        val manager = PlayAssureManager(context, sourceUrl, config)
        awaitState(PlayAssureEngineState.Unregistered)
        println("app: streamingUrl before registering = ${manager.streamingUrl}")

        manager.startupSDK("https://licence.invalid", "public-key", "private-key", "user-1", null)
        awaitState(PlayAssureEngineState.Shutdown)
        println("app: registration refused, engine ${manager.engineStatus}, streamingUrl = ${manager.streamingUrl}")

        // A streaming session plays the source as given
        registry.edit().putString("a_b_playback_percentage_override", "0").commit()
        observer.state = null
        val streaming = PlayAssureManager(context, sourceUrl, config)
        println("app: streaming session streamingUrl = ${streaming.streamingUrl}")
        // The refusal is remembered, so this engine reports Unlicensed and shuts down by itself.
        awaitState(PlayAssureEngineState.Shutdown)
        streaming.shutdownSync()
    }
}

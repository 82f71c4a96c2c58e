package com.briridor.playassure

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.briridor.common.CommonFunctions
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.cache.CacheManager
import com.briridor.playassure.internal.manifeststream.HlsAudioStreamItem
import com.briridor.playassure.internal.manifeststream.ParentStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.StreamItem
import com.briridor.playassure.internal.manifeststream.StreamParsingManager
import com.briridor.playassure.internal.manifeststream.VideoStreamBase
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils
import com.briridor.playassure.internal.utility.initPlayAssureDirectories
import com.briridor.playassure.proxy.PlayAssureProxyWebServer
import com.briridor.playassure.proxy.ProxyRequestHandler
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import org.json.JSONObject

/**
 * The PlayAssureManager manages the PlayAssure SDK, once initialized, in order to fetch the playback source URL [streamingUrl]
 */
class PlayAssureManager : PlayStatsEventData.PlayStatsEventDataReporter {
    val context: Context
    val sourceURL: String
    val config: PlayAssureConfig
    internal var eventRepository: IEventRepository? = null
    private var connectivityManager: ConnectivityManager? = null
    private val proxy = PlayAssureProxyWebServer(this)
    internal var initializeJob : Job? = null
    internal var initialized = false
    private var isShutdown = false
    /**
     * The first access builds the cache manager with whatever eventRepository holds at that
     * moment. Before initializeSystemResources runs, that value is null.
     */
    internal val cacheManager: CacheManager by lazy { CacheManager(internalConfig, eventRepository) }


    /**
     * Initialize the SDK for playback with PlayAssure
     * @param context the application context, to include resource and permission access.
     * @param sourceURL the content playback source URL, optional if not using [PlayAssureEditor]
     */
    @JvmOverloads
    constructor(context: Context, sourceURL : String = "", config: PlayAssureConfig)
    {
        // Keep global reference to passed in config, which is still needed even if not started
        this.context = context
        this.sourceURL = sourceURL
        this.config = config

        // Global settings
        GlobalAppContext.getInstance(context)

        // Set up A/B testing or playback
        playAssureSession = usePlayAssurePlaybackforABTesting(context)
        Logger.v("Selected ${if(playAssureSession) "PlayAssure" else "Streaming"} for A/B playback")

        // Initialize in the background
        initializeJob = CoroutineScope(Dispatchers.IO).launch { runInitialization() }
    }

    internal val internalConfig: PlayAssureConfigImpl
        get() = config as PlayAssureConfigImpl

    private lateinit var parsingManager: StreamParsingManager

    /**
     * Whether this PlayAssure session has been set to actually use PlayAssure as determined by A/B testing
     */
    var playAssureSession = false

    /**
     * determine if the engine is complete, that it has finished downloading all of the data requested
     */
    val complete: Boolean
        get() = internalConfig.getComplete()

    /**
     * get the current status of the PlayAssure engine to determine how to process playback requests
     */
    var engineStatus: PlayAssureEngineState = PlayAssureEngineState.Initializing
        internal set

    // True when PlayAssure data has been finalized and report() cannot be called again
    internal var finalized = false

    private val dispatcher = Dispatchers.Default

    /**
     * Created lazily, and the first access also starts the consumer coroutine. Channel() with no
     * capacity is a rendezvous channel, so each send suspends until the consumer takes the item.
     * Items reach processLastStreamTypeTypeSet one at a time, in send order.
     */
    internal val bitrateChannel : Channel<StreamItem> by lazy {
        val channel = Channel<StreamItem>()
        // The consumer reads bitrateChannel from its own coroutine. With the default synchronized
        // lazy, that read waits until this initializer has returned the channel.
        startBitrateChannel()
        return@lazy channel
    }

    /**
     * a string composed of the proxy webserver local address and port to use for playback
     */
    val streamingUrl: String?
        get() { return if (playAssureSession) {
            // parsingManager is lateinit, so the initialized check must come first. The dispatcher
            // becomes a ProxyRequestHandler only after startWebServer has bound a port. Until both
            // hold, a PlayAssure session gets null.
            if(initialized && proxy.dispatcher is ProxyRequestHandler) {
                return parsingManager.mainManifestItem.resolvePlaybackOnPort(proxy.port)
            }
            return null
        } else {
            // If not determined to be using PlayAssure playback, return the source URL as is
            sourceURL
        } }

    /**
     * initializes the SDK with server provided options
     * @param serverUrl server to connect to
     * @param publicKey provided public key
     * @param privateKey provided private key
     * @param userId user id for analytics
     * @param externalDeviceId optional unique id for the device
     *
     * @throws IllegalArgumentException with invalid initialization details
     */
    fun startupSDK(serverUrl: String, publicKey: String, privateKey: String, userId: String, externalDeviceId: String?)
    {
        require(publicKey.isNotEmpty()) { "publicKey is required" }
        require(privateKey.isNotEmpty()) { "privateKey is required" }
        require(userId.isNotEmpty()) { "userId is required" }

        Logger.i("initializing PlayAssure SDK with user: $userId")

        // Perform this these all in the same background thread
        initializeJob = CoroutineScope(Dispatchers.IO).launch {
            CommonFunctions.registerBriridorCommonComponents(context, publicKey, privateKey, userId, externalDeviceId)

            // This runs only while the engine is still unregistered and uninitialized. A shutdown
            // or an earlier start makes it do nothing.
            if (!initialized && engineStatus == PlayAssureEngineState.Unregistered) {
                if (sourceURL.isNotEmpty()) {
                    startSDKProcessing()
                } else {
                    Logger.i("No source url provided, initializing only")
                    // With no source URL there is nothing to proxy, so the common components are
                    // registered and everything is then torn down.
                    shutdown()
                }
                initializeJob = null
            }
        }
    }

    /**
     * shuts down the SDK and all underlying sub-processes
     */
    fun shutdownSync() {
        // Perform this these all in the same background thread
        val shutdownJob = CoroutineScope(Dispatchers.IO).launch {

            // Newly launch global shutdown task to keep clearing resources even if caller cancels it
            GlobalScope.launch(NonCancellable) { shutdown() }
        }

        // This blocks the calling thread until shutdownJob.join() returns.
        runBlocking {
            shutdownJob.join()
        }
    }

    /**
     * shuts down the SDK and all underlying sub-processes
     */
    suspend fun shutdown()
    {
        // Already shutdown?
        if (isShutdown) return

        // The flag is set first so that a repeated call returns immediately and
        // restartRequestsForItem stops launching work.
        isShutdown = true

        // Cancel job, if still a current pending operation other than the one running this shutdown
        initializeJob?.let {
            if(!it.isCompleted && it !== currentCoroutineContext()[Job])
                it.cancel()
        }

        if(proxy.started) {
            try {
                // A close timeout raises IOException, which is ignored so that the rest of
                // teardown still runs.
                proxy.close()
            } catch(e : IOException) {
                // Warn if channels did not shutdown fast enough
                Logger.d("Ignoring exception on proxy webserver close timeout")
            }
        }

        bitrateChannel.close()

        // Shutdown cache and tracking event
        cacheManager.shutdown()

        // Now stop parsing on any other remaining threads
        try {
            // parsingManager is assigned only in startSDKProcessing, so an early shutdown must
            // skip it.
            if (::parsingManager.isInitialized)
                parsingManager.shutdown()
        } catch (e: CancellationException) {
            Logger.v("Ignoring expected cancellation exception...")
        }

        // Set flags in global caching system to halt any other active processing
        internalConfig.cleanUp()

        // Last observers to shutdown
        connectivityManager?.unregisterNetworkCallback(networkCallback)

        Logger.v("PlayAssureManager shutting down...")

        if (playAssureSession) {
            CoroutineScope(Dispatchers.IO).launch { notifySessionShutdown(this@PlayAssureManager) }
        }

        // Shutdown common components previously initialized
        CommonFunctions.releaseBriridorCommonComponents(context)

        // Let UI know we've finished our process
        engineStatus = PlayAssureEngineState.Shutdown
        // engineStatus is already Shutdown before the main-thread notification runs.
        withContext(Dispatchers.Main) { notifyEngineStatus() }
    }

    internal fun initializeSystemResources() : InitializationResult
    {
        // First step, initialize needed steps for Briridor Common framework initialization
        // This include settings & event repositories
        // Retrieve any prior cached settings and set those on our custom configuration
        val settingsRepo = ISettingsRepository.getInstance(context)
        // Cached server settings from an earlier run are applied before anything else reads the
        // config.
        internalConfig.setServerConfigValues(settingsRepo.serverSettings)

        // Set up the playback stats reporter
        eventRepository = IEventRepository.getInstance(context)
        setupNetworkMonitor()

        // Make sure PlayAssure subdirectories exist & are accessible
        return when(initPlayAssureDirectories(context)) {
            DiskUtils.InitResult.FILE_SYSTEM_UNAVAILABLE -> InitializationResult.FILE_SYSTEM_UNAVAILABLE
            DiskUtils.InitResult.ROOT_DIRECTORY_UNAVAILABLE -> InitializationResult.ROOT_DIRECTORY_UNAVAILABLE
            DiskUtils.InitResult.ROOT_CREATION_FAILED -> InitializationResult.ROOT_CREATION_FAILED
            DiskUtils.InitResult.SUCCESS -> InitializationResult.SUCCESS
        }
    }

    internal suspend fun startSDKProcessing()
    {
        // Prepare cache instance & clean up any old cached files
        PlayAssureDiskUtils.setupCache(cacheManager.cacheInstanceId)
        // Cleanup is given the current instance id and runs in the background, so processing does
        // not wait on it.
        CoroutineScope(Dispatchers.IO).launch { PlayAssureDiskUtils.cleanupOldCacheFiles(cacheManager.cacheInstanceId) }

        internalConfig.apply {
            // This is wall-clock milliseconds, paired with finishProcessing for
            // play_pam_download_elapse.
            startProcessing = System.currentTimeMillis()
            cacheInstanceId = cacheManager.cacheInstanceId
        }

        // Start up manifest parsing manager
        parsingManager = StreamParsingManager(sourceURL, internalConfig, cacheManager, eventRepository)

        // If we'll be playing via this package's proxy webserver then do the last step in parsing initialization
        if (playAssureSession) {
            // If authentication fails, this returns before initialized is set, so streamingUrl
            // keeps returning null.
            val authStatus = ISettingsRepository.getInstance(context).serverSettings.authenticationStatus
            // Only an authentication status of 1 allows playback processing
            if(authStatus != 1) {
                Logger.e("Unable to authenticate (status $authStatus), shutting down")
                shutdown()
                return
            }

            // A streaming session still builds parsingManager but never starts it.
            parsingManager.start()
        }

        // Set flag and return
        initialized = true
        engineStatus = PlayAssureEngineState.Started

        // Observers are always notified on the main thread.
        withContext(Dispatchers.Main) { config.playAssureObserver.reportEngineStatusChanged(engineStatus) }
    }

    /**
     * Once system resources & communications with the server are in place, we can start our web server to
     * allow playback caching by making requests from the proxy.
     */
    internal fun startWebServer() : InitializationResult
    {
        // A second call keeps the running server and its port.
        if (proxy.started)
            return InitializationResult.SUCCESS

        // Determine which host the proxy server should listen on, first choice
        // is LocalHost.  If we cannot resolve that, we'll fall back on the
        // loopback address 127.0.0.1
        val localHost: InetAddress? = try {
            InetAddress.getLocalHost()
        } catch (e: UnknownHostException) {
            Logger.e(e, "proxy init: unable to get local host address with InetAddress.getLocalHost")

            try {
                // A literal address is not looked up, so this fallback does not depend on name
                // resolution.
                InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
            } catch (e2: UnknownHostException) {
                Logger.e(e, "proxy init: unable to get local host address with 127.0.0.1")
                null
            }
        }

        localHost?.let {
            // Let the OS assign a random port
            try {
                // Port 0 lets the OS choose a free port, and proxy.port reports the chosen one
                // afterwards.
                proxy.start(it, 0)
            } catch (e: IOException) {
                Logger.e(e, "proxy init: unable to start play assure proxy")
                return InitializationResult.UNABLE_TO_START_SERVER
            }

            proxy.dispatcher = ProxyRequestHandler(sourceURL, "http://${proxy.hostName}:${proxy.port}", this)
            return InitializationResult.SUCCESS
        }

        // This is reached only when both the local-host lookup and the loopback fallback failed.
        return InitializationResult.LOCALHOST_UNAVAILABLE
    }

    
    private fun startBitrateChannel() {
        CoroutineScope(dispatcher).launch {
            bitrateChannel.consumeEach {
                processLastStreamTypeTypeSet(it)
            }
        }
    }

    /**
     * This is held as a property so that register and unregister use the same instance.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        /**
         * Invoked when the network matching this network callback becomes available for use.
         * This is the first callback that will be invoked after a network connection becomes available.
         * Any further changes to the network state will result in invocation of the other available
         * callbacks (e.g. [ConnectivityManager.NetworkCallback.onCapabilitiesChanged] or the
         * current network is lost ([ConnectivityManager.NetworkCallback.onLost]).
         * @param network The network object that the callback is registered for.
         */
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkReady = true
            updateNetworkStatus()
        }

        /**
         * Invoked when the matching network's capabilities change.
         *
         * @param network The [Network] whose capabilities have changed.
         * @param networkCapabilities The new [NetworkCapabilities].
         */
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            val cellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            val wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            // In this callback only cellular or Wi-Fi count as ready.
            networkReady = cellular || wifi
            updateNetworkStatus()
        }

        /**
         * Invoked when a network disconnects or otherwise no longer satisfies this request or callback.
         * @param network The [Network] that was lost.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            networkReady = false
            updateNetworkStatus()
        }

        /**
         * Propagates the new network status to the cache manager.
         */
        private fun updateNetworkStatus() {
            cacheManager.networkCurrentlyReachable = networkReady
        }
    }

    private fun setupNetworkMonitor() {
        val networkRequest = NetworkRequest.Builder().apply {
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            // Below API 23 the request has no VALIDATED capability, so callbacks can report
            // networks that have not been validated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.build()

        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current state is read before registering, and callbacks then keep it updated. With
        // no active network, networkReady keeps its previous value. networkReady lives in the
        // companion object, so all instances share it.
        connectivityManager?.let {
            // Determine the initial network state before callbacks arrive
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.activeNetwork?.let { network ->
                    it.getNetworkCapabilities(network)?.let { capabilities ->
                        networkReady = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    }
                }
            } else {
                connectivityManager?.apply {
                    activeNetworkInfo?.apply {
                        networkReady = when (type) {
                            ConnectivityManager.TYPE_MOBILE,
                            ConnectivityManager.TYPE_WIFI,
                            ConnectivityManager.TYPE_ETHERNET -> true
                            else -> false
                        }
                    }
                }
            }

            it.registerNetworkCallback(networkRequest, networkCallback)
        }
    }

    val networkUnacceptable: Boolean
        get() = internalConfig.networkUnacceptable

    /**
     * These accessors lock on this manager, while the value itself is stored in internalConfig.
     */
    internal var lastVideoSegmentRequested : SegmentStreamItem?
        @Synchronized get() = internalConfig.lastVideoSegmentRequested
        @Synchronized set(value) { internalConfig.lastVideoSegmentRequested = value }

    internal var lastAudioSegmentRequested : SegmentStreamItem?
        @Synchronized get() = internalConfig.lastAudioSegmentRequested
        @Synchronized set(value) { internalConfig.lastAudioSegmentRequested = value }

    internal var lastOtherSegmentRequested : SegmentStreamItem?
        @Synchronized get() = internalConfig.lastOtherSegmentRequested
        @Synchronized set(value) { internalConfig.lastOtherSegmentRequested = value }

    internal fun startProcessing() {
        internalConfig.startProcessing()
    }

    internal fun stopProcessing() {
        internalConfig.stopProcessing()
    }

    internal fun restartRequestsForItem(streamItem: StreamItem) {
        if (isShutdown) return
        // This is launched on the Default dispatcher and not awaited.
        CoroutineScope(dispatcher).launch {
            cacheManager.reportItemRequested(streamItem)
        }
    }

    override fun report(): MutableMap<String, Any?>
    {
        Logger.v("PlayStatsEventData fired report")
        return reportEvent(true)
    }

    internal fun reportEvent(queryForFinalized: Boolean) : MutableMap<String, Any?>
    {
        val eventData = mutableMapOf<String, Any?>()

        // Skip if told to report but we already have finalized data
        if (finalized) {
            Logger.e("Reporting event that has already been finalized.")
            return eventData
        }

        // This will always be a plays_session_data event so just include this event data
        eventData["play_session_type"] = 1

        // Flag whether the data is finalized
        if(queryForFinalized) eventData["play_session_finalized"] = if (isShutdown) 1 else 0
        else eventData["play_session_finalized"] = 0

        // Add overall playback details from main manifest
        eventData["play_manifest_url"] = sourceURL
        eventData["play_manifest_hash"] = internalConfig.manifestHash
        eventData["play_pam_bytes"] = internalConfig.downloadCacheBytes
        eventData["play_pam_download_complete"] = if (internalConfig.getComplete()) 1 else 0
        eventData["play_pam_cache_avg_suspension_duration"] = internalConfig.averageCacheSuspensionDuration
        eventData["play_pam_cache_avg_resumption_duration"] = internalConfig.averageCacheResumptionDuration

        var requestCount = 0
        var unusedSegmentCount = 0
        var streamRequestedBytes: Long = 0
        var cacheBytesHit: Long = 0
        var cacheBytesUnused: Long = 0

        // And details about last bitrate requested, assuming there was an attempt to play the content
        internalConfig.lastRequestedVideoStream?.let {
            eventData["play_pam_cache_instance_uuid"] = cacheManager.cacheInstanceId
            eventData["play_pam_bitrate"] = it.bitRate
            eventData["play_pam_bitrate_codecs"] = it.codecs
            eventData["play_pam_bitrate_resolution"] = it.resolution

            // Determine overall stream data access
            internalConfig.progressivePreferredVideoStreams.forEach { stream ->
                requestCount += stream.totalWebServerRequestCount
                // Requested bytes equal the request count times the normalized bitrate as an Int.
                // For example, 12 requests at 2000000 add 24000000.
                streamRequestedBytes += stream.totalWebServerRequestCount * stream.normalizedBitrate.toInt()
                stream.segments.forEach { segment ->
                    if(segment.fileSize> 0) {
                        // Only segments with a known size above 0 are counted. A requested segment
                        // adds to the hit bytes when its cached copy has a lastCacheHit other than
                        // -1. A segment that was never requested counts as unused.
                        if(segment.webServerRequests > 0) {
                            segment.cachedSegment?.let {
                                if(it.lastCacheHit != -1L)
                                    cacheBytesHit += (segment.fileSize.toInt().toLong())
                            }
                        } else {
                            unusedSegmentCount++
                            cacheBytesUnused += segment.fileSize.toInt().toLong()
                        }
                    }
                }
            }

            eventData["play_pam_segment_request_count"] = requestCount
            // The segment count covers only the last requested video stream, while the request
            // count sums every progressive preferred stream.
            eventData["play_pam_segment_count"] = it.segments.size
            eventData["play_pam_cache_segment_unused_count"] = unusedSegmentCount
            eventData["play_pam_cache_bytes_hit_count"] = cacheBytesHit
            eventData["play_pam_cache_bytes_unused_count"] = cacheBytesUnused

            eventData.putAll(internalConfig.bitrateStatistics.playAssurePlaybackStatistics())
        }

        val hitCount = cacheManager.cacheHitCount.toInt()
        eventData["play_pam_cache_segment_hit_count"] = hitCount
        eventData["play_pam_processing_mode"] = internalConfig.processingMode.ordinal
        if(internalConfig.finishProcessing != -1L)
            // The elapsed time is in whole seconds, truncated. For example, a start of 1000 and a
            // finish of 62500 give 61.5, which is reported as 61. The value is -1 while processing
            // has not finished.
            eventData["play_pam_download_elapse"] = ((internalConfig.finishProcessing - internalConfig.startProcessing)/1000.0).toInt()
        else eventData["play_pam_download_elapse"] = -1

        Logger.v("play_session_stats event data: ${JSONObject(eventData)}")

        // Mark the data as only being able to added to via ongoing updates once the engine is shutdown
        if(isShutdown) finalized = true

        // Return entire map
        return eventData
    }

    /**
     * Retrieve a specific [StreamItem] object by its UUID from the parsing manager.
     * @param url The uuid of the requested item
     * @return The [StreamItem] object that was found in the parsing manager's url->item mapping
     * @throws IllegalArgumentException if missing a UUID
     */
    @ExperimentalTime
    suspend fun findStreamItem(url: String): StreamItem? {
        // Calling this before startSDKProcessing assigns parsingManager throws
        // UninitializedPropertyAccessException.
        require(url.isNotEmpty()) { "Parameter 'url' is required" }

        return parsingManager.findStreamItem(url)
    }

    /**
     * Retrieve the source URL (aka the PAM content URL) for a specific uuid.
     * @param url The uuid of the requested item
     * @return The source URL for uuid value, or null if not found or no network is available
     * @throws IllegalArgumentException if missing a UUID
     */
    suspend fun findSourceURL(url: String): String? {
        require(url.isNotEmpty()) { "Parameter 'url' is required" }

        // No network, no source URL
        if(!networkReady) return null

        return parsingManager.findSourceURL(url)
    }

    /**
     * Asynchronously sets the last stream type accessed by the player
     * @param streamItem the item to attempt to retrieve
     * @return the Job which may be used to await the setting of the last stream type
     */
    suspend fun setLastStreamType(streamItem: StreamItem) : Job {
        return withContext(dispatcher) { launch { sendStreamItem(streamItem) } }
    }

    /**
     * Processes the request, ie if the segment/item is available, track the item/segment request
     */
    suspend fun processLastStreamTypeTypeSet(streamItem : StreamItem) {
        // Both casts throw if the item is not a SegmentStreamItem, or if its parent is missing or
        // not a ParentStreamItem.
        streamItem as SegmentStreamItem
        val parent = internalConfig.findItemForUuid(streamItem.parentID) as ParentStreamItem
        if(parent is HlsAudioStreamItem) {
            internalConfig.lastAudioSegmentRequested = streamItem
            reportOtherProgress(streamItem)
        } else if(parent is VideoStreamBase) {
            // Deal with progress (or a rollback if needed)
            val prior = internalConfig.lastVideoSegmentRequested
            // The comparison uses the prior segment, so it must run before
            // lastVideoSegmentRequested is overwritten below. The same parent as the previous
            // video segment counts as progress. A different parent, or no previous segment, counts
            // as a bitrate change.
            if(prior != null && prior.parentID == streamItem.parentID)
                reportBitrateProgress(parent, streamItem)
            else reportBitrateChange(parent, streamItem)

            // Update last requested
            internalConfig.lastVideoSegmentRequested = streamItem
        } else {
            // Unknown segment, track & report as progress
            internalConfig.lastOtherSegmentRequested = streamItem
            reportOtherProgress(streamItem)
        }
    }

    /**
     * manually reports a bitrate change that occurred
     */
    private suspend fun reportBitrateChange(videoStream : VideoStreamBase, child : StreamItem) {
        internalConfig.bitrateSelected(videoStream)
    }

    /**
     * Internal progress tracking
     */
    private suspend fun reportBitrateProgress(videoStream : VideoStreamBase, child : StreamItem) {
        internalConfig.bitrateProgress(videoStream)
    }

    /**
     * Used internally when uncertain how to classify movement for progress
     */
    private suspend fun reportOtherProgress(child : StreamItem) {
        internalConfig.otherProgress()
    }

    companion object {
        const val PLAYASSURE_TRAFFIC_STATS_TAG = 77777

        val ABRandom: Random
            get() {
                // The delegate is lazy, so the process creates one Random, on first use.
                val abRandom: Random by ABRandomDelegate
                return abRandom
            }

        private val ABRandomDelegate = lazy { ABRandomFactory() }

        /**
         * Whether a usable network is currently available, tracked via Connectivity services
         */
        var networkReady = false

        fun abPlaybackPercentage(context: Context) : Double {
            // Look up the percentage of playback to use for A/B testing
            val percentage = Ref.DoubleRef()
            // This blocks the calling thread until the lookup finishes, and the constructor calls
            // it, so construction waits too. If the lookup never sets the element, it stays 0.0
            // and PlayAssure is not used.
            runBlocking(Dispatchers.IO) {
                loadABPlaybackPercentage(context, percentage)
            }
            return percentage.element
        }

        fun usePlayAssurePlaybackforABTesting(context : Context) : Boolean
        {
            // Do we have a purely random percentage for all playback
            val abPercentage = abPlaybackPercentage(context)
            // Exact 0.0 and 1.0 skip the random draw. nextDouble() lies in [0, 1), so a value
            // above 1 always selects PlayAssure and a value below 0 never does. With 0.25, a roll
            // of 0.2 selects PlayAssure and a roll of 0.3 selects streaming.
            if (abPercentage == 0.0) return false
            if (abPercentage == 1.0) return true

            // If the value is above 0 or below 1, then we need to do random evaluation
            val percentRoll = ABRandom.nextDouble()
            Logger.v("Using A/B percentage $abPercentage with randomized value $percentRoll")
            return percentRoll < abPercentage
        }
    }


}

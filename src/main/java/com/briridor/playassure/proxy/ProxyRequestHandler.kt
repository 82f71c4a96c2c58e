/*
 * Serves proxied requests for cached stream content. Each request path is looked up through the
 * manager, and the item it finds is sent with a status, headers and a streaming body chosen by its
 * type. When no item is found, the response is a 301 redirect to the source URL if the manager
 * knows one, and a 404 otherwise. Exceptions become 500, and any response still without a status
 * becomes 404. Segment responses then go through a throttle, and every body shares one IO scope
 * for closing its content.
 */
package com.briridor.playassure.proxy

import android.net.Uri
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureManager
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.StreamItem
import java.net.URI
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

internal class ProxyRequestHandler(
    private val srcUrl: String,
    private val localBaseUrl: String,
    private val manager: PlayAssureManager
) : PlayAssureQueueDispatcher() {

    private val baseOutgoingUrl = getBaseUrl(srcUrl)
    /**
     * Shared by every CloseStreamItemContent this handler creates.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Lazy, so the throttle and its config are only read when the first segment is served.
     */
    private val requestThrottler: ProxyRequestThrottle by lazy {
        ProxyRequestThrottle(manager.internalConfig)
    }

    @ExperimentalTime
    override fun dispatch(request: RecordedRequest): PlayAssureServerResponse {

        val response = PlayAssureServerResponse()
        // Blocks the calling thread until the suspend senders finish, so the response is fully set
        // up when dispatch returns.
        runBlocking {
            try {
                // A null path leaves the block with no status set. The empty-status check after
                // the block then turns this into a 404.
                val path = request.path ?: return@runBlocking

                // Measures the stream item lookup so segment responses can be throttled to their bitrate
                val timedLookup = measureTimedValue {
                    Logger.v("Proxying request for: $path")
                    manager.findStreamItem(path)
                }
                val streamItem = timedLookup.value
                if (streamItem == null) {
                    val redirectURL = manager.findSourceURL(path)
                    if (redirectURL != null) {
                        Logger.e("Unable to locate requested file: $path. Sending HTTP 301 MOVED PERMANENTLY with location: $redirectURL")
                        response.status("HTTP/1.1 301 MOVED PERMANENTLY")
                        // The early return happens only if addHeader yields non-null. Otherwise
                        // control falls through, and the status is overwritten with 404.
                        if (response.addHeader("Location", redirectURL) != null) {
                            return@runBlocking
                        }
                    }
                    Logger.e("Unable to locate requested file: $path. Sending HTTP 404 NOT FOUND")
                    response.status("HTTP/1.1 404 NOT FOUND")
                    return@runBlocking
                }
                if (manager.internalConfig.playAssureLoggingEnabled) {
                    Logger.v("Found stream item for url $path in ${timedLookup.duration.toDouble(DurationUnit.SECONDS)}")
                }

                Logger.d("Returning content for ${streamItem.sourceUrl.hashCode()} with size ${streamItem.localFileSize}")
                when(streamItem.type) {
                    StreamItemType.MainManifest -> sendMainManifest(streamItem, response)
                    StreamItemType.SubManifest -> sendSubManifest(streamItem, response)
                    StreamItemType.Segment -> {
                        // The stream type is recorded on the manager before the segment body is
                        // attached.
                        manager.setLastStreamType(streamItem)
                        sendSegment(streamItem, response)
                        // The cast relies on Segment items being SegmentStreamItem; a mismatch
                        // throws and ends as 500. The throttle receives the lookup duration in
                        // nanoseconds.
                        requestThrottler.throttleResponseToSegmentStreamItemBitrate(response, streamItem as SegmentStreamItem, timedLookup.duration.toDouble(DurationUnit.NANOSECONDS))
                    }
                    StreamItemType.EncryptionSegment -> sendEncryptionSegment(streamItem, response)
                    // A representation has no servable content of its own, so it is answered with
                    // 404.
                    StreamItemType.DASHRepresentation -> {
                        Logger.e("Unable to locate requested dash segment on: $path. Manager returned a representation. Sending HTTP 404 NOT FOUND")
                        response.status("HTTP/1.1 404 NOT FOUND")
                    }
                }

            } catch (e: Exception) {
                // Covers exceptions from the lookup, the senders and the throttle. Headers added
                // before the failure stay on the response, but the status is replaced with 500.
                Logger.e("Dispatch exception: ${e.message}. Sending HTTP 500 INTERNAL SERVER ERROR for ${request.path}.")
                response.status("HTTP/1.1 500 INTERNAL SERVER ERROR")
            }
        }
        // Reached only when nothing set a status, such as when the request path is null.
        if (response.status.isEmpty()) {
            Logger.e("Response status empty, sending HTTP 404 NOT FOUND for ${request.path}.")
            response.status("HTTP/1.1 404 NOT FOUND")
        }
        return response
    }

    private suspend fun sendMainManifest(streamItem: StreamItem, response: PlayAssureServerResponse) {
        // Only items with a positive expected size are served; a size of zero or less gives 404.
        // The body streams from contentBuffer with the expected size as its length.
        if(streamItem.contentExpectedSize > 0) {
            response.status("HTTP/1.1 200 OK")
            response.addHeader("content-type", "application/vnd.apple.mpegurl")
            response.addHeader("Accept-Ranges", "bytes")
            response.addHeader("Expires", "0")
            response.addHeader("Pragma", "no-cache")
            // The no-cache headers make the player fetch the playlist again on each request
            // instead of reusing a stored copy.
            response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate")
            response.setContinuousBody(streamItem.contentBuffer, streamItem.contentExpectedSize, CloseStreamItemContent(manager, streamItem, scope))

        } else {
            Logger.e("Sending HTTP 404 NOT FOUND for stream item: $streamItem")
            response.status("HTTP/1.1 404 NOT FOUND")
        }
    }

    private suspend fun sendSubManifest(streamItem: StreamItem, response: PlayAssureServerResponse) {
        // Same rule as the main manifest, but without the content-type and Accept-Ranges headers.
        if(streamItem.contentExpectedSize > 0) {
            response.status("HTTP/1.1 200 OK")
            response.addHeader("Expires", "0")
            response.addHeader("Pragma", "no-cache")
            response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate")
            response.setContinuousBody(streamItem.contentBuffer, streamItem.contentExpectedSize, CloseStreamItemContent(manager, streamItem, scope))

        } else {
            Logger.e("Sending HTTP 404 NOT FOUND for stream item: $streamItem")
            response.status("HTTP/1.1 404 NOT FOUND")
        }
    }

    private suspend fun sendSegment(streamItem: StreamItem, response: PlayAssureServerResponse) {
        // Segments get only a status and a body, with no caching headers.
        if(streamItem.contentExpectedSize > 0) {
            response.status("HTTP/1.1 200 OK")
            response.setContinuousBody(streamItem.contentBuffer, streamItem.contentExpectedSize,CloseStreamItemContent(manager, streamItem, scope))

        } else {
            Logger.e("Sending HTTP 404 NOT FOUND for stream item: $streamItem")
            response.status("HTTP/1.1 404 NOT FOUND")
        }
    }

    private suspend fun sendEncryptionSegment(streamItem: StreamItem, response: PlayAssureServerResponse) {
            TODO("Encryption segments are currenly unsupported.")
    }

    /**
     * Replace occurrences of original base url with local base uri for the proxy.
     */
    fun processLine(line: String): String {
        // Replaces every occurrence in the line. A line without the source base is returned
        // unchanged.
        return if(line.contains(baseOutgoingUrl)) line.replace(baseOutgoingUrl, localBaseUrl) else line
    }

    /**
     * Switch back to matching string under the base URL
     */
    fun switchToInboundUri(uri: String): String {
        // Only the URI's path is kept, so any query or fragment is dropped.
        return constructUrlFromParts(localBaseUrl, uri)
    }

    /**
     * @return The base of the provided uri.
     */
    private fun getBaseUrl(uri: String): String {
        return try {
            // URI.create throws on malformed input. The exception is logged and rethrown, so a bad
            // srcUrl fails construction.
            val uriParts = URI.create(uri)
            // Keeps scheme, host and port. Path and query are dropped.
            uriParts.scheme + "://" + uriParts.rawAuthority;
        } catch (e: Exception) {
            Logger.w("Could calculate base uri ${e.message}")
            throw e
        }
    }

    /**
     * Constructs and returns a url from the base and relative part of the original uri.
     */
    private fun constructUrlFromParts(baseUri:String, originalUri:String) : String {
        return try {
            val uriParts = URI.create(originalUri)
            // rawPath keeps percent-encoding, which matches appendEncodedPath not encoding again.
            // The leading slash is stripped so the joined path does not get a doubled slash.
            val path = uriParts.rawPath.removePrefix("/")
            Uri.parse(baseUri).buildUpon().appendEncodedPath(path).build().toString()
        } catch (e: Exception) {
            Logger.w("Could not construct uri from base $baseUri and original path $originalUri ${e.message}")
            throw e
        }
    }

    /**
     * Constructs and returns a url from the base and relative path of the provided uri.
     */
    private fun constructUrlFromBaseAndPath(baseUri:String, path:String) : String {
        return try {
            // The path is appended as given, with no slash stripping or re-encoding.
            Uri.parse(baseUri).buildUpon().appendEncodedPath(path).build().toString()
        } catch (e: Exception) {
            Logger.w("Could not construct uri from base $baseUri and original path $path: ${e.message}")
            throw e
        }
    }
}

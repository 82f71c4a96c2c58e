package com.briridor.playassure.proxy

import okhttp3.Headers

/**
 * A request as the [PlayAssureProxyWebServer] read it from the player, handed to
 * [PlayAssureQueueDispatcher.dispatch].
 *
 * @param method  the request method, for example GET or HEAD
 * @param path    the request target as sent, with its query (for example "/virtualasset.m3u8?sa=1&mid=...")
 * @param headers the request headers; lookups by name ignore case
 */
class RecordedRequest(
    val method: String,
    val path: String?,
    val headers: Headers
) {
    override fun toString(): String = "$method $path"
}

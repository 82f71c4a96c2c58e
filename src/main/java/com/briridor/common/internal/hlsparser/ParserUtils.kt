package com.briridor.common.internal.hlsparser

import java.net.MalformedURLException
import java.net.URL

/** Path helpers for manifest and segment URLs. */
object ParserUtils {

    /**
     * The directory of an absolute URL, with its trailing slash and without query or fragment:
     * `http://host/a/b/master.m3u8?t=1` gives `http://host/a/b/`.
     * @throws MalformedURLException when [url] is not an absolute URL
     */
    @Throws(MalformedURLException::class)
    fun removeLastPathComponent(url: String): String {
        val parsed = URL(url)
        val path = parsed.path.ifEmpty { "/" }
        val directory = path.substring(0, path.lastIndexOf('/') + 1)
        val authority = parsed.authority
        return if (authority == null) "${parsed.protocol}:$directory" else "${parsed.protocol}://$authority$directory"
    }

    /**
     * The last path component of an absolute or relative URL, with its query kept:
     * `http://host/a/seg.ts?x=1` gives `seg.ts?x=1`; a URL ending in `/` gives an empty string.
     */
    fun lastPathComponent(url: String): String {
        val queryStart = url.indexOfAny(charArrayOf('?', '#')).let { if (it < 0) url.length else it }
        val pathPart = url.substring(0, queryStart)
        val schemeEnd = pathPart.indexOf("://")
        val pathStart = if (schemeEnd < 0) 0 else
            pathPart.indexOf('/', schemeEnd + 3).let { if (it < 0) pathPart.length else it }
        val lastSlash = pathPart.lastIndexOf('/')
        return url.substring(if (lastSlash >= pathStart) lastSlash + 1 else pathStart)
    }

    /**
     * Resolves [path] against [base]: a relative path is taken from the base's directory, a
     * root-relative path from its host, and an absolute URL stays as it is. A base that is not a
     * URL is joined to the path with one slash.
     */
    fun uriFromBaseAndPath(base: String, path: String): String {
        return try {
            URL(URL(base), path).toString()
        } catch (e: MalformedURLException) {
            base.trimEnd('/') + "/" + path.trimStart('/')
        }
    }
}

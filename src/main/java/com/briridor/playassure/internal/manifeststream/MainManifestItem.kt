package com.briridor.playassure.internal.manifeststream

class MainManifestItem(manifestURL: String, cacheManagerInstanceId: String) : StreamItem(manifestURL) {

    var isHls = true
    init {
        cacheInstanceId = cacheManagerInstanceId
    }
    /**
     * The extension follows isHls, so set it before resolving. The default gives ".m3u8".
     */
    fun resolvePlaybackOnPort(port:Int) : String = "http://localhost:$port/virtualasset${if (isHls) ".m3u8" else ".mpd"}?sa=1&mid=$uuid"
}

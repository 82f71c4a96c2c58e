package com.briridor.playassure.internal.cache

/**
 * Represents the result of a streamItem download.
 *
 * @param success Boolean value indicating the success of the downloading operation. `true` if it was successful otherwise 'false'.
 * @param bytesDownloaded The number of downloaded bytes.
 */
data class CacheResult(
    val success: Boolean,
    val bytesDownloaded: Long,
)

package com.briridor.playassure.internal.download

import okhttp3.Response
import okio.BufferedSource

/**
 * A data class used to store data relevant to a downloaded item
 * @property [response] a [Response] containing information about
 * the download response
 * @property [source] an [okio.BufferedSource] containing download data
 * @property [expectedSize] A [Long] representing the expected size of the download
 * */
internal data class DownloadResponse (
    val response: Response,
    val source: BufferedSource,
    val expectedSize: Long
)

package com.briridor.playassure.proxy

import okio.BufferedSource

/**
 * A [ClosableDownloader] performs its tasks once the output is closed by the consumer.
 */
internal abstract class ClosableDownloader {
    /**
     * Called when the buffered source is to be closed.
     *
     * @param source    [BufferedSource]
     * @param readSize  [Long]
     */
    abstract fun closeBuffer(source : BufferedSource, readSize : Long)
}

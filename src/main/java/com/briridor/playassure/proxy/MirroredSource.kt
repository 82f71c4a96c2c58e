package com.briridor.playassure.proxy

import okio.Buffer
import okio.Source
import okio.Timeout

/**
 * Splits a download in two: [original] is what the player is sent, and [mirror] replays the bytes
 * read from it, so the same content can be written to disk afterwards.
 *
 * Every byte that [original] returns is kept in memory, in order. A player that stops early leaves a
 * shorter mirror.
 */
class MirroredSource(private val source: Source) {
    private val lock = Any()

    // every byte returned by the original so far
    private val kept = Buffer()

    private val original = object : Source {
        override fun read(sink: Buffer, byteCount: Long): Long {
            val chunk = Buffer()
            val read = source.read(chunk, byteCount)
            if (read > 0) {
                synchronized(lock) {
                    chunk.copyTo(kept, 0, read)
                }
                sink.write(chunk, read)
            }
            return read
        }

        override fun timeout(): Timeout = source.timeout()

        override fun close() = source.close()
    }

    /**
     * The source sent to the player. Every call returns the same instance; it is a plain [Source],
     * so `original().buffer()` wraps it in a new buffered source.
     */
    fun original(): Source = original

    /**
     * A new source replaying, from the start, the bytes read from [original] so far.
     */
    fun mirror(): Source {
        val replay = Buffer()
        synchronized(lock) {
            kept.copyTo(replay, 0, kept.size)
        }
        return replay
    }
}

package com.briridor.playassure.proxy

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Specifies an interface to a handler capable of writing to an output stream.
 *
 */
interface IProxyStreamWriter {

    /**
     * Will write data to the output stream
     *
     * @param aInStream the input stream for the data
     * @param aOutStream the output stream to write data as a response
     * @throws IOException
     */
    @Throws(IOException::class)
    fun write(aInStream: InputStream?, aOutStream: OutputStream?)
}

package com.draritia.pppbase

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(
    private val responseBody: ResponseBody,
    private val url: String,
    private val progressListener: ProgressCallback
) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        // Cached so repeated source() calls share one stream and each byte is counted once.
        if (bufferedSource == null) {
            bufferedSource = wrapSource(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun wrapSource(source: Source): Source {
        return ProgressSource(source)
    }


    private inner class ProgressSource(source: Source) : ForwardingSource(source) {
        private var totalBytesRead = 0L

        override fun read(sink: Buffer, byteCount: Long): Long {
            val bytesRead = super.read(sink, byteCount)
            // read returns -1 at end of stream. That final call reports the same running total
            // with completed set to true.
            val completed = bytesRead == -1L
            if (!completed) totalBytesRead += bytesRead
            // Reports the body's length, which may be -1 when unknown, and the bytes read so far.
            progressListener.update(url, responseBody.contentLength(), totalBytesRead, completed)
            return bytesRead
        }
    }
}

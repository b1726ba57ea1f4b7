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
        override fun read(sink: Buffer, byteCount: Long): Long {
            val bytesRead = super.read(sink, byteCount)
            // read returns -1 at end of stream. That final call reports 0 bytes with completed set
            // to true.
            val completed = bytesRead == -1L
            // Reports bytes read by this call only, not a running total. Total length may be -1
            // when unknown.
            progressListener.update(url, if (completed) 0L else bytesRead, responseBody.contentLength(), completed)
            return bytesRead
        }
    }
}

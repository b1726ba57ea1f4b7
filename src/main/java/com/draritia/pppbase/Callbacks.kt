package com.draritia.pppbase

/**
 * The callback types that asynchronous work (server calls, downloads) reports through, and the
 * helpers that report to a callback that may be absent. Callbacks run on the thread that reports,
 * so a callback that touches views posts to the UI thread itself.
 */
object Callbacks {
    /**
     * Success or failure, with a message (an error text, or what the server answered).
     */
    fun interface StatusCallback {
        fun onStatus(succeeded: Boolean, message: String?)
    }

    /**
     * Done, with nothing to report.
     */
    fun interface DoneCallback {
        fun onDone()
    }

    /**
     * A server answer: the body (null when none was read), the HTTP status (0 when no response
     * code was read) and an error message (null on success).
     */
    fun interface ResultCallback {
        fun onResult(result: String?, returnCode: Int, errorMessage: String?)
    }

    @JvmStatic
    fun reportStatus(callback: StatusCallback?, succeeded: Boolean, message: String?) {
        callback?.onStatus(succeeded, message)
    }

    @JvmStatic
    fun reportCompletion(callback: DoneCallback?) {
        callback?.onDone()
    }

    @JvmStatic
    fun reportResult(callback: ResultCallback?, result: String?, returnCode: Int, errorMessage: String?) {
        callback?.onResult(result, returnCode, errorMessage)
    }
}

/** Kotlin callers name the status callback without its holder. */
typealias StatusCallback = Callbacks.StatusCallback

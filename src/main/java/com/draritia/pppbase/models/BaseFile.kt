/*
 * Holds a downloadable file's name, size and address (JSON key directDownloadUri), with digests
 * set after construction.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class BaseFile(
    open val name: String,
    @Json(name = "directDownloadUri") open val downloadURL: String,
    open val fileSize: Int,
) {
    open val downloadUri: String
        get() = downloadURL
    var md5: String? = null
    var sha256: String? = null
}

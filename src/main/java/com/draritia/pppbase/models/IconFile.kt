/*
 * Builds an icon file record for BaseFile, either from JSON or from a map.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class IconFile(override val name:String, @Json(name="directDownloadUri") override val downloadURL:String, override val fileSize:Int) : BaseFile(name,downloadURL,fileSize) {

    /**
     * The casts throw if "file" or "url" is not a String, or if "size" is not a Number.
     */
    constructor(tocDict: Map<*, *>): this(tocDict["file"] as String, tocDict["url"] as String, (tocDict["size"] as Number).toInt()) {
        md5= tocDict["md5"] as String
    }
}

/*
 * Describes a downloadable file as a BaseFile subclass that adds optional extracted text, a page
 * count and a flat list of hyperlinks. It is filled either by the generated Moshi adapter, where
 * the JSON key directDownloadUri maps to downloadURL, or by the map constructor. That constructor
 * reads file, url, size and md5 and turns nested per-page link maps into Hyperlink objects through
 * parseHyperlinks.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ContentFile(
    name: String,
    @Json(name = "directDownloadUri") downloadURL: String,
    fileSize: Int
) : BaseFile(name = name, downloadURL = downloadURL, fileSize = fileSize) {

    override var name: String = name
    /**
     * downloadUri and fileSize can be changed only inside this class, while name stays publicly
     * settable.
     */
    override var downloadUri: String = downloadURL
        private set
    override var fileSize: Int = fileSize
        private set

    var extractedText: String? = null

    var pages: Int? = null

    /**
     * The two secondary constructors each set exactly one of targetURI or targetUID and leave the
     * other null; isStripped stays false unless passed to the primary constructor.
     */
    @JsonClass(generateAdapter = true)
    class Hyperlink constructor(
        val rect: String,
        val targetURI: String?,
        val targetUID: Int?,
        val targetUIDPage: Int?,
        val pageNumber: Int,
        val isStripped: Boolean = false
    ) {
        constructor(rect: String, targetURI: String, targetUIDPage: Int?, pageNumber: Int) : this(
            rect = rect,
            targetURI = targetURI,
            targetUID = null,
            targetUIDPage = targetUIDPage,
            pageNumber = pageNumber
        )

        constructor(rect: String, targetUID: Int, targetUIDPage: Int?, pageNumber: Int) : this(
            rect = rect,
            targetURI = null,
            targetUID = targetUID,
            targetUIDPage = targetUIDPage,
            pageNumber = pageNumber
        )
    }

    @Json(name = "hyperlinkFile")
    var hyperlinks: List<Hyperlink> = listOf()

    // Flattens the per-page link maps into one list, using the page index as page number.
    private fun parseHyperlinks(hyperlinks: List<List<MutableMap<String, Any>>>?) {
        // A link with any targetUID value becomes a UID link, otherwise a URI link, and numbers go
        // through Number.toInt, so 7.0 becomes 7. For example,
        // [[{rect:a,targetURI:u}],[{rect:b,targetUID:7}]] yields a URI link on page 0 and a UID
        // link on page 1. Null input yields an empty list.
        this.hyperlinks = hyperlinks?.flatMapIndexed { index, linksPerPage ->
            linksPerPage.map { link ->
                link["targetUID"]?.let { targetUID ->
                    Hyperlink(
                        rect = link["rect"] as String,
                        targetUID = (targetUID as Number).toInt(),
                        targetUIDPage = (link["targetUIDPage"] as? Number)?.toInt(),
                        pageNumber = index
                    )
                } ?: Hyperlink(
                    rect = link["rect"] as String,
                    targetURI = link["targetURI"] as String,
                    targetUIDPage = (link["targetUIDPage"] as? Number)?.toInt(),
                    pageNumber = index
                )
            }
        } ?: listOf()
    }

    /**
     * file, url, size and md5 are cast without checks, so a missing or mistyped entry throws;
     * hyperlinks uses a safe cast, and a wrong type there falls back to an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(tocDict: Map<String, Any?>) : this(
        name = tocDict["file"] as String,
        downloadURL = tocDict["url"] as String,
        fileSize = (tocDict["size"] as Number).toInt()
    ) {
        md5 = tocDict["md5"] as String
        parseHyperlinks(tocDict["hyperlinks"] as? List<List<MutableMap<String, Any>>>)
    }

}

/*
 * Reads and writes ContentFile as a JSON object with required name, directDownloadUri and fileSize
 * and optional extractedText, pages, hyperlinkFile, md5 and sha256. fromJson gathers values into
 * locals while scanning keys and builds the object from the three required values. It then copies
 * the optional ones onto it as properties. Per-key flags let an absent key keep the object's own
 * default while an explicit null still overwrites it. toJson writes all eight keys in a fixed
 * order using the same adapters.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ContentFileJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ContentFile>() {

    /**
     * selectName returns the index into this list, which the when branches in fromJson match one
     * to one, for example 5 for hyperlinkFile.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "name",
            "directDownloadUri",
            "fileSize",
            "extractedText",
            "pages",
            "hyperlinkFile",
            "md5",
            "sha256",
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, setOf(), "name")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, setOf(), "fileSize")
    /**
     * One nullable String adapter serves extractedText, md5 and sha256, and the boxed Int adapter
     * serves pages, so a JSON null passes through as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, setOf(), "extractedText")
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, setOf(), "pages")
    /**
     * Element conversion for this list is delegated to the Hyperlink adapter that Moshi resolves.
     */
    private val hyperlinksAdapter: JsonAdapter<List<ContentFile.Hyperlink>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, ContentFile.Hyperlink::class.java),
        setOf(),
        "hyperlinks"
    )

    override fun fromJson(reader: JsonReader): ContentFile {
        var name: String? = null
        var downloadURL: String? = null
        var fileSize: Int? = null
        var extractedText: String? = null
        // The flag records that the key was present even when its value was null, since the null
        // local alone cannot tell an absent key from an explicit null.
        var extractedTextSet = false
        var pages: Int? = null
        var pagesSet = false
        var hyperlinks: List<ContentFile.Hyperlink>? = null
        var md5: String? = null
        var md5Set = false
        var sha256: String? = null
        var sha256Set = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "name", "name", reader
                    )
                // Errors name both the Kotlin parameter downloadURL and the JSON key
                // directDownloadUri.
                1 -> downloadURL =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "downloadURL", "directDownloadUri", reader
                    )
                2 -> fileSize =
                    intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "fileSize", "fileSize", reader
                    )
                3 -> {
                    extractedText = nullableStringAdapter.fromJson(reader)
                    extractedTextSet = true
                }
                4 -> {
                    pages = nullableIntAdapter.fromJson(reader)
                    pagesSet = true
                }
                // hyperlinkFile has no flag because a JSON null throws, so null in the local can
                // only mean the key was absent.
                5 -> hyperlinks = hyperlinksAdapter
                    .fromJson(reader) ?: throw Util.unexpectedNull(
                    "hyperlinks", "hyperlinkFile", reader
                )
                6 -> {
                    md5 = nullableStringAdapter.fromJson(reader)
                    md5Set = true
                }
                7 -> {
                    sha256 = nullableStringAdapter.fromJson(reader)
                    sha256Set = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val file = ContentFile(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            downloadURL = downloadURL
                ?: throw Util.missingProperty("downloadURL", "directDownloadUri", reader),
            fileSize = fileSize ?: throw Util.missingProperty("fileSize", "fileSize", reader),
        )
        if (extractedTextSet) file.extractedText = extractedText
        if (pagesSet) file.pages = pages
        // An absent hyperlinkFile keeps the default empty list of the newly built object.
        file.hyperlinks = hyperlinks ?: file.hyperlinks
        // md5 and sha256 are not declared in ContentFile and are set only when their keys
        // appeared: {"md5":null} sets md5 to null, while a missing md5 key leaves it untouched.
        if (md5Set) file.md5 = md5
        if (sha256Set) file.sha256 = sha256
        return file
    }

    override fun toJson(writer: JsonWriter, value_: ContentFile?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        // Writes downloadUri under the same directDownloadUri key that fromJson reads, so the
        // value round-trips.
        writer.name("directDownloadUri")
        stringAdapter.toJson(writer, value_.downloadUri)
        writer.name("fileSize")
        intAdapter.toJson(writer, value_.fileSize)
        writer.name("extractedText")
        nullableStringAdapter.toJson(writer, value_.extractedText)
        writer.name("pages")
        nullableIntAdapter.toJson(writer, value_.pages)
        writer.name("hyperlinkFile")
        hyperlinksAdapter.toJson(writer, value_.hyperlinks)
        writer.name("md5")
        nullableStringAdapter.toJson(writer, value_.md5)
        writer.name("sha256")
        nullableStringAdapter.toJson(writer, value_.sha256)
        writer.endObject()
    }

    /**
     * 33 is the exact result length: 21 prefix characters, 11 for ContentFile and one closing
     * parenthesis.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("ContentFile").append(')')
    }

}

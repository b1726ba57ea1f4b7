/*
 * Converts BaseFile to and from JSON objects with Moshi. toJson visits all five keys in a fixed
 * order and reuses one adapter per value type, each built once in the constructor. fromJson reads
 * keys in any order through an Options table whose positions are the when branches. It collects
 * the values in locals, checks the three constructor fields, builds the object and only then
 * copies in the digests that actually appeared. Unknown keys are skipped, and a repeated key keeps
 * its last value.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class BaseFileJsonAdapter(moshi: Moshi) : JsonAdapter<BaseFile>() {
    /**
     * Positions here are the indices matched in fromJson (0 is name, 4 is sha256), so reordering
     * this list without renumbering the branches would send values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "directDownloadUri", "fileSize", "md5", "sha256")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "fileSize")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "md5")

    override fun toJson(writer: JsonWriter, value_: BaseFile?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("directDownloadUri")
        stringAdapter.toJson(writer, value_.downloadURL)
        writer.name("fileSize")
        intAdapter.toJson(writer, value_.fileSize)
        writer.name("md5")
        nullableStringAdapter.toJson(writer, value_.md5)
        writer.name("sha256")
        nullableStringAdapter.toJson(writer, value_.sha256)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): BaseFile {
        reader.beginObject()
        var name: String? = null
        var downloadUri: String? = null
        var fileSize: Int? = null
        // Optional properties are only applied when present in the JSON
        var md5: String? = null
        var md5Set = false
        var sha256: String? = null
        var sha256Set = false
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returned -1, meaning the key is not in options, so both its name
                    // and its value are consumed and ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                // For the required strings a JSON null throws unexpectedNull here, while a key
                // that never appears is caught after the loop by missingProperty.
                0 -> name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> downloadUri = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("downloadURL", "directDownloadUri", reader)
                2 -> fileSize = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("fileSize", "fileSize", reader)
                3 -> {
                    md5 = nullableStringAdapter.fromJson(reader)
                    md5Set = true
                }
                4 -> {
                    sha256 = nullableStringAdapter.fromJson(reader)
                    sha256Set = true
                }
            }
        }
        reader.endObject()
        // For example {"name":"a","fileSize":3} ends with downloadUri still null and throws
        // missingProperty naming directDownloadUri.
        if (name == null) {
            throw Util.missingProperty("name", "name", reader)
        }
        if (downloadUri == null) {
            throw Util.missingProperty("downloadURL", "directDownloadUri", reader)
        }
        if (fileSize == null) {
            throw Util.missingProperty("fileSize", "fileSize", reader)
        }
        return BaseFile(name, downloadUri, fileSize).apply {
            if (md5Set) {
                this.md5 = md5
            }
            if (sha256Set) {
                this.sha256 = sha256
            }
        }
    }

    /**
     * The literal is 30 characters, so substring(0, 30) yields the whole text and the builder is
     * sized exactly to it.
     */
    override fun toString() = "GeneratedJsonAdapter(BaseFile)".length.let {
        StringBuilder(it).append("GeneratedJsonAdapter(BaseFile)".substring(0, 0 + 30))
            .toString()
    }

}

/*
 * Converts DocumentSet objects to and from JSON objects. fromJson collects each recognized field
 * into a local variable, builds the instance from id and setMeta, and then copies the remaining
 * values onto its mutable properties. Non-nullable fields reject JSON null and keep the class
 * default when their key is absent. For nullable fields, a flag separates an explicit null, which
 * is assigned, from an absent key, which changes nothing. toJson writes all twelve fields in the
 * options order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DocumentSetJsonAdapter(moshi: Moshi) : JsonAdapter<DocumentSet>() {
    /**
     * selectName returns a name's index in this list, and the branch numbers in fromJson depend on
     * that order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        *arrayOf(
            "id", "setMeta", "originSetNotDeleted", "majorVersion", "minorVersion",
            "revisionVersion", "acknowledgmentSetID", "receiptAckText", "pubLevel", "qaDate", "publishedDate",
            "cumulativeFileSize"
        )
    )
    /**
     * One delegate serves id, setMeta and cumulativeFileSize, since all three are Int.
     */
    private val integerAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, setOf(), "id")
    private val optionalIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType, setOf(),
        "originSetNotDeleted"
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "majorVersion")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, setOf(),
        "receiptAckText"
    )
    /**
     * A null result from this delegate makes fromJson throw unexpectedNull instead of falling back
     * to PUBLISHED.
     */
    private val pubLevelAdapter: JsonAdapter<DocumentSet.PubLevel?> = moshi.adapter(
        DocumentSet.PubLevel::class.java, setOf(),
        "pubLevel"
    )
    override fun toString(): String {
        // 33 is the exact length of the text built here.
        val sb = StringBuilder(33).apply {
            append("GeneratedJsonAdapter(").append("DocumentSet").append(')')
        }
        return sb.toString()
    }
    override fun fromJson(reader: JsonReader): DocumentSet {
        return reader.run {
            beginObject()
            var id: Int? = null
            var setMeta: Int? = null
            var originSetNotDeleted: Int? = null
            // Each *Set flag records that the key appeared, so JSON null can be told apart from an
            // absent key.
            var originSetNotDeletedSet = false
            var majorVersion: String? = null
            var minorVersion: String? = null
            var revisionVersion: String? = null
            var acknowledgmentSetID: Int? = null
            var acknowledgmentSetIDSet = false
            var receiptAckText: String? = null
            var receiptAckTextSet = false
            var pubLevel: DocumentSet.PubLevel? = null
            var qaDate: String? = null
            var publishedDate: String? = null
            var publishedDateSet = false
            var cumulativeFileSize: Int? = null
            while (hasNext()) {
                when (selectName(options)) {
                    -1 -> {
                        skipName()
                        skipValue()
                    }
                    0 -> {
                        // A key present with JSON null throws here. An absent key is reported
                        // after the loop by missingProperty.
                        id = integerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    }
                    1 -> {
                        setMeta = integerAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                                "setMeta", "setMeta", reader)
                    }
                    2 -> {
                        // JSON null is accepted and still counts as a supplied value.
                        originSetNotDeleted = optionalIntAdapter.fromJson(reader)
                        originSetNotDeletedSet = true
                    }
                    3 -> {
                        majorVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("majorVersion",
                                "majorVersion", reader)
                    }
                    4 -> {
                        minorVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minorVersion",
                                "minorVersion", reader)
                    }
                    5 -> {
                        revisionVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                                "revisionVersion", "revisionVersion", reader)
                    }
                    6 -> {
                        acknowledgmentSetID = optionalIntAdapter.fromJson(reader)
                        acknowledgmentSetIDSet = true
                    }
                    7 -> {
                        receiptAckText = nullableStringAdapter.fromJson(reader)
                        receiptAckTextSet = true
                    }
                    8 -> {
                        // Example: "pubLevel": null throws here, while leaving out the key keeps
                        // PUBLISHED.
                        pubLevel = pubLevelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pubLevel",
                                "pubLevel", reader)
                    }
                    9 -> {
                        qaDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("qaDate", "qaDate", reader)
                    }
                    10 -> {
                        publishedDate = nullableStringAdapter.fromJson(reader)
                        publishedDateSet = true
                    }
                    11 -> {
                        cumulativeFileSize = integerAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                                "cumulativeFileSize", "cumulativeFileSize", reader)
                    }
                }
            }
            endObject()
            // id and setMeta go through the constructor, so they are the only required keys.
            val documentSet = DocumentSet(id ?: throw Util.missingProperty("id", "id", reader),
                    setMeta ?: throw Util.missingProperty("setMeta", "setMeta", reader))
            // Values absent from the JSON keep the defaults of the new instance
            if (originSetNotDeletedSet) {
                documentSet.originSetNotDeleted = originSetNotDeleted
            }
            // Example: with no majorVersion key the local stays null and the property keeps its
            // class default; an explicit string replaces it.
            documentSet.majorVersion = majorVersion ?: documentSet.majorVersion
            documentSet.minorVersion = minorVersion ?: documentSet.minorVersion
            documentSet.revisionVersion = revisionVersion ?: documentSet.revisionVersion
            if (acknowledgmentSetIDSet) {
                documentSet.acknowledgmentSetID = acknowledgmentSetID
            }
            if (receiptAckTextSet) {
                documentSet.receiptAckText = receiptAckText
            }
            documentSet.pubLevel = pubLevel ?: documentSet.pubLevel
            documentSet.qaDate = qaDate ?: documentSet.qaDate
            if (publishedDateSet) {
                documentSet.publishedDate = publishedDate
            }
            documentSet.cumulativeFileSize = cumulativeFileSize ?: documentSet.cumulativeFileSize
            return documentSet
        }
    }

    override fun toJson(writer: JsonWriter, value_: DocumentSet?) {
        writeDocumentSet(writer, value_)
    }
    /**
     * Throws on a null DocumentSet rather than writing JSON null. Otherwise writes all twelve
     * properties every time, passing null ones to their delegates.
     */
    fun writeDocumentSet(writer:JsonWriter, value_: DocumentSet?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            beginObject()
            name("id")
            integerAdapter.toJson(this@run, value_.id)
            name("setMeta")
            integerAdapter.toJson(this@run, value_.setMeta)
            name("originSetNotDeleted")
            optionalIntAdapter.toJson(this@run, value_.originSetNotDeleted)
            name("majorVersion")
            stringAdapter.toJson(this@run, value_.majorVersion)
            name("minorVersion")
            stringAdapter.toJson(this@run, value_.minorVersion)
            name("revisionVersion")
            stringAdapter.toJson(this@run, value_.revisionVersion)
            name("acknowledgmentSetID")
            optionalIntAdapter.toJson(this@run, value_.acknowledgmentSetID)
            name("receiptAckText")
            nullableStringAdapter.toJson(this@run, value_.receiptAckText)
            name("pubLevel")
            // Written through the same delegate that reads it, so the JSON form of PubLevel
            // depends on what this Moshi instance has registered for the type.
            pubLevelAdapter.toJson(this@run, value_.pubLevel)
            name("qaDate")
            stringAdapter.toJson(this@run, value_.qaDate)
            name("publishedDate")
            nullableStringAdapter.toJson(this@run, value_.publishedDate)
            name("cumulativeFileSize")
            integerAdapter.toJson(this@run, value_.cumulativeFileSize)
            endObject()
        }
    }
}

/*
 * Converts SetManager objects to and from a JSON object with four keys, handing each value to a
 * per-type adapter taken from the supplied Moshi instance. toJson always writes all four keys in a
 * fixed order. fromJson accepts the keys in any order and skips unknown ones. It requires
 * documentSet, then builds a new SetManager and copies onto it only the optional values the JSON
 * actually carried, so absent keys keep the defaults SetManager sets.
 */
package com.draritia.pppbase

import com.draritia.pppbase.models.DocumentSet
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util.missingProperty
import com.squareup.moshi.`internal`.Util.unexpectedNull

class SetManagerJsonAdapter(moshi: Moshi) : JsonAdapter<SetManager>() {
    /**
     * selectName returns a key's index in this list, so the branches 0 to 3 in fromJson depend on
     * this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "documentSet",
        "receiptAcknowledgedDate",
        "hasRestrictedNodes",
        "hasStrippedNodes"
    )
    private val documentSetAdapter: JsonAdapter<DocumentSet> = moshi.adapter(
        DocumentSet::class.java,
        emptySet(), "documentSet"
    )
    /**
     * Moshi's built-in String adapter passes JSON null through, so receiptAcknowledgedDate may be
     * null both when reading and when writing.
     */
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "receiptAcknowledgedDate"
    )
    /**
     * One Boolean adapter serves both flags, and fromJson treats a JSON null from it as an error
     * instead of a default.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java,
        emptySet(), "hasRestrictedNodes"
    )

    /**
     * A null SetManager is rejected instead of being written as JSON null, so callers that need
     * nullable values must wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: SetManager?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("documentSet")
        documentSetAdapter.toJson(writer, value_.documentSet)
        writer.name("receiptAcknowledgedDate")
        nullableStringAdapter.toJson(writer, value_.receiptAcknowledgedDate)
        writer.name("hasRestrictedNodes")
        booleanAdapter.toJson(writer, value_.hasRestrictedNodes)
        writer.name("hasStrippedNodes")
        booleanAdapter.toJson(writer, value_.hasStrippedNodes)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): SetManager {
        var documentSet: DocumentSet? = null
        var receiptAcknowledgedDate: String? = null
        // This flag separates an explicit null from an absent key: {"receiptAcknowledgedDate":
        // null} overwrites the default with null, while leaving the key out keeps the default.
        var receiptDateSet = false
        reader.beginObject()
        // These stay null when their key never appears, and that is how the end of fromJson tells
        // absent flags from ones that were read.
        var hasRestrictedNodes: Boolean? = null
        var hasStrippedNodes: Boolean? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // JSON do not make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    documentSet =
                        documentSetAdapter.fromJson(reader) ?: throw unexpectedNull(
                            "documentSet",
                            "documentSet",
                            reader
                        )
                }
                1 -> {
                    receiptAcknowledgedDate = nullableStringAdapter.fromJson(reader)
                    receiptDateSet = true
                }
                2 -> {
                    hasRestrictedNodes =
                        booleanAdapter.fromJson(reader) ?: throw unexpectedNull(
                            "hasRestrictedNodes",
                            "hasRestrictedNodes",
                            reader
                        )
                }
                3 -> {
                    hasStrippedNodes =
                        booleanAdapter.fromJson(reader) ?: throw unexpectedNull(
                            "hasStrippedNodes",
                            "hasStrippedNodes",
                            reader
                        )
                }
            }
        }
        reader.endObject()
        // documentSet is the only required key because SetManager's constructor takes it, and a
        // missing key throws only after the whole object has been read.
        if (documentSet == null) {
            throw missingProperty("documentSet", "documentSet", reader)
        }
        val setManager = SetManager(documentSet)
        if (receiptDateSet) {
            setManager.receiptAcknowledgedDate = receiptAcknowledgedDate
        }
        // The Elvis keeps the value SetManager already has when the key was absent, so JSON
        // without hasStrippedNodes leaves that flag at the class default.
        setManager.hasRestrictedNodes = hasRestrictedNodes ?: setManager.hasRestrictedNodes
        setManager.hasStrippedNodes = hasStrippedNodes ?: setManager.hasStrippedNodes
        return setManager
    }

    override fun toString(): String {
        return StringBuilder(32)
            .append("GeneratedJsonAdapter(")
            .append("SetManager")
            .append(')')
            .toString()
    }
}

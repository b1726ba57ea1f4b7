/*
 * Converts Contact.ContactNumber to and from a JSON object with required string keys label and
 * number and a required integer sortOrder. fromJson accepts the keys in any order and collects
 * them into nullable locals. It constructs the object only once the JSON object is closed, so
 * every field must have been seen by then. toJson writes the three keys in declaration order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class Contact_ContactNumberJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Contact.ContactNumber>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "label",
            "number",
            "sortOrder",
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, setOf(), "label")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, setOf(), "sortOrder")

    override fun fromJson(reader: JsonReader): Contact.ContactNumber {
        var label: String? = null
        var number: String? = null
        var sortOrder: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Indexes follow the options list: 0 is label, 1 is number and 2 is sortOrder. For -1,
            // any other key, both the name and the value are skipped so the reader stays aligned
            // on the next key.
            when (reader.selectName(options)) {
                0 -> label =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "label", "label", reader
                    )
                1 -> number =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "number", "number", reader
                    )
                2 -> sortOrder =
                    intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "sortOrder", "sortOrder", reader
                    )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"label":"Home","number":"555"} reaches this point with sortOrder still
        // null, so missingProperty is thrown for sortOrder and no object is returned.
        return Contact.ContactNumber(
            label = label ?: throw Util.missingProperty("label", "label", reader),
            number = number ?: throw Util.missingProperty("number", "number", reader),
            sortOrder = sortOrder ?: throw Util.missingProperty("sortOrder", "sortOrder", reader),
        )
    }

    /**
     * Throws on a null value instead of writing JSON null; callers needing nullable output wrap
     * this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: Contact.ContactNumber?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("label")
        stringAdapter.toJson(writer, value_.label)
        writer.name("number")
        stringAdapter.toJson(writer, value_.number)
        writer.name("sortOrder")
        intAdapter.toJson(writer, value_.sortOrder)
        writer.endObject()
    }

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("Contact.ContactNumber").append(')')
    }

}

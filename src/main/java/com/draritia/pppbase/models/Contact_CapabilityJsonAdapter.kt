/*
 * Converts Contact.Capability to and from a JSON object with two required string keys, name and
 * category. Reading walks the keys once and matches each against the options table. It keeps
 * matched values in locals, skips unknown keys, and builds the object only after the closing
 * brace. Writing emits both keys in a fixed order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class Contact_CapabilityJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Contact.Capability>() {

    /**
     * selectName returns a key's index in this list, so 0 means name and 1 means category;
     * reordering the list changes which branch in fromJson receives each value.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "name",
            "category",
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, setOf(), "name")

    override fun fromJson(reader: JsonReader): Contact.Capability {
        var name: String? = null
        var category: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws unexpectedNull here, while an absent key is only
                // caught later by missingProperty; a repeated key simply overwrites the earlier
                // value.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "name", "name", reader
                )
                1 -> category = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "category", "category", reader
                )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Contact.Capability(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            category = category ?: throw Util.missingProperty("category", "category", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Contact.Capability?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("category")
        stringAdapter.toJson(writer, value_.category)
        writer.endObject()
    }

    /**
     * Capacity 40 is the exact length of the result: 21 characters of prefix, 18 of the type name
     * and the closing parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("Contact.Capability").append(')')
    }

}

/*
 * Converts Region values to and from JSON objects for Moshi. Reading walks the object's keys and
 * matches each one against a fixed list of four names. It parses each value with a shared int or
 * string adapter and builds the Region only after the closing brace. Writing emits the same four
 * keys in a fixed order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RegionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Region>() {
  /**
   * The position of each name in this list is the branch number returned by selectName in
   * fromJson, so the list order and the when branches must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "shortName", "longName",
      "sortOrder")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "shortName")

  /**
   * A JSON null for any field throws at once, and a field missing from the object throws after the
   * object closes. If a key appears twice, the last value wins. For example, {"id":1,"id":2,...}
   * yields id 2.
   */
  override fun fromJson(reader: JsonReader): Region {
    var id: Int? = null
    var shortName: String? = null
    var longName: String? = null
    var sortOrder: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> shortName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("shortName",
            "shortName", reader)
        2 -> longName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longName",
            "longName", reader)
        3 -> sortOrder = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sortOrder",
            "sortOrder", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name leaves the reader at the next key, so unknown
          // keys never break the loop.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All four fields are required, so construction happens only here, after every key has been
    // seen.
    return Region(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        shortName = shortName ?: throw Util.missingProperty("shortName", "shortName", reader),
        longName = longName ?: throw Util.missingProperty("longName", "longName", reader),
        sortOrder = sortOrder ?: throw Util.missingProperty("sortOrder", "sortOrder", reader)
    )
  }

  /**
   * A null Region is rejected here rather than written as JSON null; callers that need nullable
   * output must wrap this adapter.
   */
  override fun toJson(writer: JsonWriter, value_: Region?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("shortName")
    stringAdapter.toJson(writer, value_.shortName)
    writer.name("longName")
    stringAdapter.toJson(writer, value_.longName)
    writer.name("sortOrder")
    intAdapter.toJson(writer, value_.sortOrder)
    writer.endObject()
  }

  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Region").append(')') }
}

/*
 * Converts between JSON objects and Message instances for Moshi. fromJson reads each recognised
 * key into a nullable local, then builds Message in one constructor call. message, restricted,
 * androidMessage and expireOn must be present and non-null, while the two version codes and
 * targetSetMeta stay null when absent or null. toJson writes all seven keys in the order of the
 * options table.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class MessageJsonAdapter(moshi: Moshi) : JsonAdapter<Message>() {
  /**
   * A key's index in this list is its branch number in fromJson; for example expireOn is 5 and
   * targetSetMeta is 6. Reordering one side without the other sends values to the wrong field.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("message", "restricted",
      "androidMessage", "minAppVersionCodeAndroid", "maxAppVersionCodeAndroid", "expireOn",
      "targetSetMeta")

  /**
   * One String adapter serves both message and expireOn.
   */
  private val messageAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "restricted")

  /**
   * javaObjectType asks for the boxed Integer adapter instead of the primitive int one, so a JSON
   * null for the optional integer fields can come back as null.
   */
  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "minAppVersionCodeAndroid")

  override fun fromJson(reader: JsonReader): Message {
    var message: String? = null
    var restricted: Boolean? = null
    var androidMessage: Boolean? = null
    var minAppVersionCodeAndroid: Int? = null
    var maxAppVersionCodeAndroid: Int? = null
    var expireOn: String? = null
    var targetSetMeta: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> message = messageAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        1 -> restricted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("restricted",
            "restricted", reader)
        2 -> androidMessage = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("androidMessage", "androidMessage", reader)
        // There is no null check on the integer fields because a null value and an absent key both
        // leave the field null. The constructor takes these values directly, so no set flags are
        // needed.
        3 -> minAppVersionCodeAndroid = integerAdapter.fromJson(reader)
        4 -> maxAppVersionCodeAndroid = integerAdapter.fromJson(reader)
        5 -> expireOn = messageAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expireOn",
            "expireOn", reader)
        6 -> targetSetMeta = integerAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // For an unknown key, the name is skipped first because selectName did not consume it,
          // then its whole value, including any nested object or array.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A required local that is still null means its key never appeared, so missingProperty names
    // both the property and the JSON key. A key that appeared with null has already thrown
    // unexpectedNull in the loop.
    return Message(
        message = message ?: throw Util.missingProperty("message", "message", reader),
        restricted = restricted ?: throw Util.missingProperty("restricted", "restricted", reader),
        androidMessage = androidMessage ?: throw Util.missingProperty("androidMessage",
            "androidMessage", reader),
        minAppVersionCodeAndroid = minAppVersionCodeAndroid,
        maxAppVersionCodeAndroid = maxAppVersionCodeAndroid,
        expireOn = expireOn ?: throw Util.missingProperty("expireOn", "expireOn", reader),
        targetSetMeta = targetSetMeta
    )
  }

  /**
   * A null value is refused, so callers that need null output wrap the adapter with nullSafe().
   * Null optional integers are written as JSON null or dropped, depending on the writer's
   * serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value: Message?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    messageAdapter.toJson(writer, value.message)
    writer.name("restricted")
    booleanAdapter.toJson(writer, value.restricted)
    writer.name("androidMessage")
    booleanAdapter.toJson(writer, value.androidMessage)
    writer.name("minAppVersionCodeAndroid")
    integerAdapter.toJson(writer, value.minAppVersionCodeAndroid)
    writer.name("maxAppVersionCodeAndroid")
    integerAdapter.toJson(writer, value.maxAppVersionCodeAndroid)
    writer.name("expireOn")
    messageAdapter.toJson(writer, value.expireOn)
    writer.name("targetSetMeta")
    integerAdapter.toJson(writer, value.targetSetMeta)
    writer.endObject()
  }

  /**
   * 29 is the exact length of GeneratedJsonAdapter(Message): 21 plus 7 plus 1.
   */
  override fun toString(): String = buildString(29) {
    append("GeneratedJsonAdapter(").append("Message").append(')')
  }
}

/*
 * Converts between JSON objects and IconFile instances for Moshi, matching keys by their position
 * in a fixed options table and writing them back in that same order. fromJson reads each known key
 * into a local. After the closing brace it requires name, directDownloadUri and fileSize, passes
 * them to the constructor, and copies md5 and sha256 onto the new object only when those keys
 * appeared. toJson writes all five keys from the instance's properties.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class IconFileJsonAdapter(moshi: Moshi) : JsonAdapter<IconFile>() {
  /**
   * selectName returns a key's index in this list, so the order here must match the branch numbers
   * in fromJson; for example directDownloadUri is index 1 and sha256 is index 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "directDownloadUri",
      "fileSize", "md5", "sha256")

  /**
   * Shared by name and directDownloadUri, and both reject a JSON null through unexpectedNull.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val fileSizeAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "fileSize")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "md5")

  override fun fromJson(reader: JsonReader): IconFile {
    var name: String? = null
    var downloadURL: String? = null
    var fileSize: Int? = null
    var md5: String? = null
    var sha256: String? = null
    // These flags tell an absent key apart from an explicit null, so IconFile keeps its own md5
    // and sha256 values unless the JSON names them.
    var md5Set = false
    var sha256Set = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
        }
        1 -> {
            downloadURL = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("downloadURL", "directDownloadUri", reader)
        }
        2 -> fileSize = fileSizeAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("fileSize", "fileSize", reader)
        3 -> {
          md5 = nullableStringAdapter.fromJson(reader)
          md5Set = true
        }
        4 -> {
          sha256 = nullableStringAdapter.fromJson(reader)
          sha256Set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName returned -1 without consuming the name, so skipName must run before
          // skipValue; otherwise the value would be read as the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A required local that is still null means its key never appeared, so missingProperty fires
    // here after the whole object is consumed. A duplicate key just leaves its last value.
    return IconFile(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        downloadURL = downloadURL ?: throw Util.missingProperty("downloadURL", "directDownloadUri",
            reader),
        fileSize = fileSize ?: throw Util.missingProperty("fileSize", "fileSize", reader)
    ).apply {
      // An md5 key given as null still sets md5 to null, replacing whatever the constructor set.
      if (md5Set) {
        this.md5 = md5
      }
      if (sha256Set) {
        this.sha256 = sha256
      }
    }
  }

  override fun toJson(writer: JsonWriter, value: IconFile?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("directDownloadUri")
    stringAdapter.toJson(writer, value.downloadUri)
    writer.name("fileSize")
    fileSizeAdapter.toJson(writer, value.fileSize)
    writer.name("md5")
    nullableStringAdapter.toJson(writer, value.md5)
    writer.name("sha256")
    nullableStringAdapter.toJson(writer, value.sha256)
    writer.endObject()
  }

  /**
   * The capacity of 30 is the exact output length: 21 characters for GeneratedJsonAdapter(, 8 for
   * IconFile and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(30) {
    append("GeneratedJsonAdapter(").append("IconFile").append(')')
  }
}

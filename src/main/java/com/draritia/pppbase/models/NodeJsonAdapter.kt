/*
 * Converts between JSON objects and the Node directory tree for Moshi. fromJson reads the fourteen
 * known keys into locals, builds a Node from uid alone, then copies every other field onto the
 * instance inside apply. Wherever a key was absent, Node's own default stays. Children are decoded
 * as a list of Node, so a nested tree is read in one pass to whatever depth the JSON has. toJson
 * writes every field back under the same keys, in options order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.`internal`.Util

class NodeJsonAdapter(moshi: Moshi) : JsonAdapter<Node>() {
  /**
   * A key's index here is its branch number in fromJson; for example restricted is 8, children is
   * 11 and isGroup is 13. The list and the branches must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uid", "longName", "shortName",
      "isRoot", "icon", "file", "formularyCardAdult", "formularyCardPediatric", "restricted",
      "isStripped", "isShortcut", "children", "isDocument", "isGroup")

  private val uidAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "uid")

  private val longNameAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "longName")

  /**
   * Shared by shortName and both formulary card fields.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "shortName")

  /**
   * Used for all six flags: isRoot, restricted, isStripped, isShortcut, isDocument and isGroup.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isRoot")

  private val iconAdapter: JsonAdapter<IconFile?> = moshi.adapter(IconFile::class.java, emptySet(),
      "icon")

  private val fileAdapter: JsonAdapter<ContentFile?> = moshi.adapter(ContentFile::class.java,
      emptySet(), "file")

  /**
   * Types.newParameterizedType builds the List<Node> type, so Moshi resolves a list adapter whose
   * elements are Node, and child objects are decoded recursively.
   */
  private val childrenAdapter: JsonAdapter<List<Node>?> = moshi.adapter(
      Types.newParameterizedType(List::class.java, Node::class.java), emptySet(), "children")

  override fun fromJson(reader: JsonReader): Node {
    var uid: Int? = null
    var longName: String? = null
    var shortName: String? = null
    var isRoot: Boolean? = null
    var icon: IconFile? = null
    var file: ContentFile? = null
    var formularyCardAdult: String? = null
    var formularyCardPediatric: String? = null
    var restricted: Boolean? = null
    var isStripped: Boolean? = null
    var isShortcut: Boolean? = null
    var children: List<Node>? = null
    var isDocument: Boolean? = null
    var isGroup: Boolean? = null
    // These flags record which nullable keys appeared, including those with an explicit null, so
    // only those keys overwrite the instance after construction.
    var shortNameSet = false
    var iconSet = false
    var fileSet = false
    var formularyCardAdultSet = false
    var formularyCardPediatricSet = false
    var childrenSet = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // uid is the only constructor argument. A JSON null throws here, and a missing key throws
        // when the Node is built below.
        0 -> uid = uidAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uid", "uid", reader)
        1 -> longName = longNameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longName",
            "longName", reader)
        2 -> {
          shortName = nullableStringAdapter.fromJson(reader)
          shortNameSet = true
        }
        3 -> isRoot = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRoot",
            "isRoot", reader)
        4 -> {
          icon = iconAdapter.fromJson(reader)
          iconSet = true
        }
        5 -> {
          file = fileAdapter.fromJson(reader)
          fileSet = true
        }
        6 -> {
          formularyCardAdult = nullableStringAdapter.fromJson(reader)
          formularyCardAdultSet = true
        }
        7 -> {
          formularyCardPediatric = nullableStringAdapter.fromJson(reader)
          formularyCardPediatricSet = true
        }
        8 -> restricted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("restricted",
            "restricted", reader)
        9 -> isStripped = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isStripped",
            "isStripped", reader)
        10 -> isShortcut = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("isShortcut", "isShortcut", reader)
        11 -> {
          // Each element is decoded as another Node with its own children. A null list and an
          // absent key both leave children null.
          children = childrenAdapter.fromJson(reader)
          childrenSet = true
        }
        12 -> isDocument = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDocument",
            "isDocument", reader)
        13 -> isGroup = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isGroup",
            "isGroup", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only uid goes to the constructor because every other field is a mutable property with a
    // default. For example, {"uid":7,"isGroup":true} yields uid 7, isGroup true, longName "" and
    // children null.
    return Node(
        uid = uid ?: throw Util.missingProperty("uid", "uid", reader)
    ).apply {
      // Non-null fields fall back to the value the instance already holds, so a missing longName
      // stays "" and a missing flag stays false. A JSON null for these fields has already thrown
      // inside the loop.
      this.longName = longName ?: this.longName
      // Assigned whenever the key appeared, even with null. Node's defaults for these fields are
      // null, so an explicit null and an absent key end the same way.
      if (shortNameSet) {
        this.shortName = shortName
      }
      this.isRoot = isRoot ?: this.isRoot
      if (iconSet) {
        this.icon = icon
      }
      if (fileSet) {
        this.file = file
      }
      if (formularyCardAdultSet) {
        this.formularyCardAdult = formularyCardAdult
      }
      if (formularyCardPediatricSet) {
        this.formularyCardPediatric = formularyCardPediatric
      }
      this.restricted = restricted ?: this.restricted
      this.isStripped = isStripped ?: this.isStripped
      this.isShortcut = isShortcut ?: this.isShortcut
      if (childrenSet) {
        this.children = children
      }
      this.isDocument = isDocument ?: this.isDocument
      this.isGroup = isGroup ?: this.isGroup
    }
  }

  /**
   * Null is refused, so wrap with nullSafe() for nullable output. Null fields such as icon, file
   * or children are written as null or dropped, depending on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value: Node?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uid")
    uidAdapter.toJson(writer, value.uid)
    writer.name("longName")
    longNameAdapter.toJson(writer, value.longName)
    writer.name("shortName")
    nullableStringAdapter.toJson(writer, value.shortName)
    writer.name("isRoot")
    booleanAdapter.toJson(writer, value.isRoot)
    writer.name("icon")
    iconAdapter.toJson(writer, value.icon)
    writer.name("file")
    fileAdapter.toJson(writer, value.file)
    writer.name("formularyCardAdult")
    nullableStringAdapter.toJson(writer, value.formularyCardAdult)
    writer.name("formularyCardPediatric")
    nullableStringAdapter.toJson(writer, value.formularyCardPediatric)
    writer.name("restricted")
    booleanAdapter.toJson(writer, value.restricted)
    writer.name("isStripped")
    booleanAdapter.toJson(writer, value.isStripped)
    writer.name("isShortcut")
    booleanAdapter.toJson(writer, value.isShortcut)
    writer.name("children")
    // Children go through the list adapter, which writes each child's full object, down to the
    // deepest level.
    childrenAdapter.toJson(writer, value.children)
    writer.name("isDocument")
    booleanAdapter.toJson(writer, value.isDocument)
    writer.name("isGroup")
    booleanAdapter.toJson(writer, value.isGroup)
    writer.endObject()
  }

  /**
   * 26 is the exact length of GeneratedJsonAdapter(Node): 21 plus 4 plus 1.
   */
  override fun toString(): String = buildString(26) {
    append("GeneratedJsonAdapter(").append("Node").append(')')
  }
}

package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

/**
 * Models a node in the directory tree, be it a group or file
 */
@JsonClass(generateAdapter = true)
class Node(
  /**
   * Unique Identifier
   */
  val uid: Int
) {
  val id: Int get() = uid

  /**
   * Title in the directory tree.
   * JSON key: longName
   */
  var longName = ""

  /**
   * Short title
   * JSON key: shortName
   */
  var shortName: String? = null

  /**
   * Root node flag
   * JSON key: isRoot
   */
  var isRoot = false

  /**
   * Icon file
   * JSON key: icon
   */
  var icon: IconFile? = null

  /**
   * File model
   * JSON key: file
   */
  var file: ContentFile? = null

  /**
   * Adult formulary card
   * JSON key: formularyCardAdult
   */
  var formularyCardAdult: String? = null

  /**
   * Pediatric formulary card
   * JSON key: formularyCardPediatric
   */
  var formularyCardPediatric: String? = null

  /**
   * Restricted access flag
   * JSON key: restricted
   */
  var restricted = false
  val isRestricted: Boolean get() = restricted

  /**
   * Stripped flag
   * JSON key: isStripped
   */
  var isStripped = false

  /**
   * Shortcut flag
   * JSON key: isShortcut
   */
  var isShortcut = false

  /**
   * Node children
   * JSON key: children
   */
  var children: List<Node>? = null

  /**
   * Node represents a document (file)
   * JSON key: isDocument
   */
  var isDocument = false

  /**
   * Node is a group
   * JSON key: isGroup
   */
  var isGroup = false

  /**
   * Throws NullPointerException when file is null, so call it only on nodes known to carry a file.
   */
  @JvmName("requireFile")
  fun requireFile(): ContentFile {
    return file!!
  }

  /**
   * Identity is uid alone. Two nodes with the same uid are equal whatever their names, flags or
   * children.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Node) return false

    return uid == other.uid
  }

  override fun hashCode(): Int {
    return uid.hashCode()
  }


  /**
   * Prints only uid, so logging a node never walks its children.
   */
  override fun toString(): String {
    return "Node(uid=$uid)"
  }
}

/*
 * Converts SetMeta values to and from JSON for Moshi. Reading collects each of sixteen known keys
 * into local variables. It then builds SetMeta from id and region through the constructor and
 * copies the rest onto its mutable body properties. Non-null fields reject JSON null, while the
 * nullable strings track whether their key appeared at all. Writing emits the properties in the
 * same order as the name list.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SetMetaJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SetMeta>() {
  /**
   * Each name's index here is the branch number selectName returns in fromJson, so adding,
   * removing or reordering a name requires changing the matching branch and the toJson order
   * together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "region", "setName",
      "displayName", "isOffline", "offlineReason", "discontinued", "invisible", "isSponsored",
      "enforcesEnterpriseSecurity", "companyNumberLabel", "customBundleId", "restrictedMD5",
      "restrictedSHA256", "betaEnabled", "requiresAccount")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "setName")

  /**
   * This adapter reads the same String type as stringAdapter, but its results are stored as they
   * come, null included, instead of being checked and rejected by the caller.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "displayName")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isOffline")

  /**
   * Locals start as null to mean "not seen". For the nullable strings, null is also a legal value,
   * so a separate _set flag records whether the key was present.
   */
  override fun fromJson(reader: JsonReader): SetMeta {
    var id: Int? = null
    var region: Int? = null
    var setName: String? = null
    var displayName: String? = null
    var displayName_set = false
    var isOffline: Boolean? = null
    var offlineReason: String? = null
    var offlineReason_set = false
    var discontinued: Boolean? = null
    var invisible: Boolean? = null
    var isSponsored: Boolean? = null
    var enforcesEnterpriseSecurity: Boolean? = null
    var companyNumberLabel: String? = null
    var companyNumberLabel_set = false
    var customBundleId: String? = null
    var customBundleId_set = false
    var restrictedMD5: String? = null
    var restrictedMD5_set = false
    var restrictedSHA256: String? = null
    var restrictedSHA256_set = false
    var betaEnabled: Boolean? = null
    var requiresAccount: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // id and region are required: a JSON null throws here, and a missing key throws after the
        // object closes. Every other non-null field only rejects null and may be absent.
        0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> region = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("region", "region",
            reader)
        2 -> setName = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("setName", "setName", reader)
        // The value may be null, and the flag is set either way so the explicit null is applied
        // later.
        3 -> {
          displayName = nullableStringAdapter.fromJson(reader)
          displayName_set = true
        }
        4 -> isOffline = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isOffline",
            "isOffline", reader)
        5 -> {
          offlineReason = nullableStringAdapter.fromJson(reader)
          offlineReason_set = true
        }
        6 -> discontinued = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "discontinued", "discontinued", reader)
        7 -> invisible = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("invisible",
            "invisible", reader)
        8 -> isSponsored = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isSponsored",
            "isSponsored", reader)
        9 -> enforcesEnterpriseSecurity = booleanAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("enforcesEnterpriseSecurity", "enforcesEnterpriseSecurity",
                reader)
        10 -> {
          companyNumberLabel = nullableStringAdapter.fromJson(reader)
          companyNumberLabel_set = true
        }
        11 -> {
          customBundleId = nullableStringAdapter.fromJson(reader)
          customBundleId_set = true
        }
        12 -> {
          restrictedMD5 = nullableStringAdapter.fromJson(reader)
          restrictedMD5_set = true
        }
        13 -> {
          restrictedSHA256 = nullableStringAdapter.fromJson(reader)
          restrictedSHA256_set = true
        }
        14 -> betaEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "betaEnabled", "betaEnabled", reader)
        15 -> requiresAccount = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "requiresAccount", "requiresAccount", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name keeps the reader positioned at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only id and region are constructor parameters; the other properties live in the class body,
    // so they can only be assigned after construction.
    val result = SetMeta(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        region = region ?: throw Util.missingProperty("region", "region", reader)
    )
    return result.apply {
      // A non-null field missing from the JSON keeps the class default. For example, an object
      // without isOffline leaves it false, while "isOffline": true sets it true.
      this.setName = setName ?: this.setName
      // The property is assigned only when the key appeared, so presence decides the assignment
      // rather than whether the parsed value is null.
      if (displayName_set) {
        this.displayName = displayName
      }
      this.isOffline = isOffline ?: this.isOffline
      if (offlineReason_set) {
        this.offlineReason = offlineReason
      }
      this.discontinued = discontinued ?: this.discontinued
      this.invisible = invisible ?: this.invisible
      this.isSponsored = isSponsored ?: this.isSponsored
      this.enforcesEnterpriseSecurity = enforcesEnterpriseSecurity
          ?: this.enforcesEnterpriseSecurity
      if (companyNumberLabel_set) {
        this.companyNumberLabel = companyNumberLabel
      }
      if (customBundleId_set) {
        this.customBundleId = customBundleId
      }
      if (restrictedMD5_set) {
        this.restrictedMD5 = restrictedMD5
      }
      if (restrictedSHA256_set) {
        this.restrictedSHA256 = restrictedSHA256
      }
      this.betaEnabled = betaEnabled ?: this.betaEnabled
      this.requiresAccount = requiresAccount ?: this.requiresAccount
    }
  }

  /**
   * A null SetMeta is rejected rather than written as JSON null. The nullable strings are handed
   * to the writer even when null, so how nulls appear in the output is left to the writer's own
   * settings.
   */
  override fun toJson(writer: JsonWriter, value_: SetMeta?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("region")
    intAdapter.toJson(writer, value_.region)
    writer.name("setName")
    stringAdapter.toJson(writer, value_.setName)
    writer.name("displayName")
    nullableStringAdapter.toJson(writer, value_.displayName)
    writer.name("isOffline")
    booleanAdapter.toJson(writer, value_.isOffline)
    writer.name("offlineReason")
    nullableStringAdapter.toJson(writer, value_.offlineReason)
    writer.name("discontinued")
    booleanAdapter.toJson(writer, value_.discontinued)
    writer.name("invisible")
    booleanAdapter.toJson(writer, value_.invisible)
    writer.name("isSponsored")
    booleanAdapter.toJson(writer, value_.isSponsored)
    writer.name("enforcesEnterpriseSecurity")
    booleanAdapter.toJson(writer, value_.enforcesEnterpriseSecurity)
    writer.name("companyNumberLabel")
    nullableStringAdapter.toJson(writer, value_.companyNumberLabel)
    writer.name("customBundleId")
    nullableStringAdapter.toJson(writer, value_.customBundleId)
    writer.name("restrictedMD5")
    nullableStringAdapter.toJson(writer, value_.restrictedMD5)
    writer.name("restrictedSHA256")
    nullableStringAdapter.toJson(writer, value_.restrictedSHA256)
    writer.name("betaEnabled")
    booleanAdapter.toJson(writer, value_.betaEnabled)
    writer.name("requiresAccount")
    booleanAdapter.toJson(writer, value_.requiresAccount)
    writer.endObject()
  }

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("SetMeta").append(')') }
}

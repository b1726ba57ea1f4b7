package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

/**
 * Fields typed Int? may be absent or null. Every other field must be present and non-null, or
 * reading fails.
 */
@JsonClass(generateAdapter = true)
data class Message(
  /**
   * Message content, JSON `message`
   */
  val message: String,

  /**
   * JSON `restricted`
   */
  val restricted: Boolean,

  /**
   * JSON `androidMessage`
   */
  val androidMessage: Boolean,

  /**
   * Optional, JSON `minAppVersionCodeAndroid`
   */
  val minAppVersionCodeAndroid: Int?,

  /**
   * Optional, JSON `maxAppVersionCodeAndroid`
   */
  val maxAppVersionCodeAndroid: Int?,

  /**
   * Expire date,
   * JSON: `expireOn`
   */
  val expireOn: String,

  /**
   * Optional, JSON `targetSetMeta`
   */
  val targetSetMeta: Int?
)

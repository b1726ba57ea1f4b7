/*
 * Describes one set. The constructor takes its id and region, and the body holds mutable flags and
 * strings that keep their defaults unless assigned. Derived checks report availability from the
 * offline and discontinued flags.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)

data class SetMeta(
    val id: Int,
    val region: Int
) {
    var setName: String = ""
    var displayName: String? = null
    var isOffline: Boolean = false
    var offlineReason: String? = null
    var discontinued: Boolean = false
    var invisible: Boolean = false
    var isSponsored: Boolean = false
    var enforcesEnterpriseSecurity: Boolean = false
    var companyNumberLabel: String?  = null
    var customBundleId: String? = null
    var restrictedMD5: String? = null
    var restrictedSHA256: String? = null
    var betaEnabled: Boolean = false
    var requiresAccount: Boolean = false

    /**
     * These two accessors return the restricted hash fields under other names and hold no state of
     * their own.
     */
    val passwordSha: String? get() = restrictedSHA256
    val passwordMd5: String? get() = restrictedMD5
    /**
     * A set is available only when it is neither offline nor discontinued. requiresSupport is the
     * exact negation, while isNotInstalled looks at isOffline alone.
     */
    fun isAvailable() = !isOffline && !discontinued
    fun requiresSupport() = !isAvailable()
    fun isNotInstalled() = isOffline
}

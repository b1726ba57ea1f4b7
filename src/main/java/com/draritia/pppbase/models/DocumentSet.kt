/*
 * Models a document set that is created from id and setMeta, with mutable version, date and
 * publication fields filled in afterwards. Equality and hashing use only id and setMeta. PubLevel
 * maps numeric codes to enum constants and back.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

@JsonClass(generateAdapter = true)
class DocumentSet  ( public val id: Int,  public val setMeta: Int) {

    var originSetNotDeleted: Int? = null
    var majorVersion: String  = ""
    var minorVersion: String  = ""
    var revisionVersion: String = ""
    var acknowledgmentSetID: Int? = null
    var cumulativeFileSize: Int = 0
    var receiptAckText: String? = null
    var qaDate: String = ""
    var publishedDate: String? = null
    var pubLevel: PubLevel = PubLevel.PUBLISHED

    @JsonClass(generateAdapter = false)
    enum class PubLevel(val value: Int) {
        PUBLISHED(1),
        QA(2),
        RETIRED(3),
        EDIT(4),
        DELETED(5),
        IMPORTING(6);

        companion object {
            /**
             * Returns null for a code with no matching constant, such as 7.
             */
            fun fromValue(value: Int): PubLevel? {
                return entries.find { it.value == value }
            }
        }
    }
    class PubLevelJsonAdapter {
        @FromJson
        fun fromJson(value: Any): PubLevel? {
            val intValue = when (value) {
                is Int -> value
                is Double -> value.toInt()
                else -> throw JsonDataException("Expected a number but was ${value.javaClass.simpleName}")
            }
            return PubLevel.fromValue(intValue)
        }

        @ToJson
        fun toJson(pubLevel: PubLevel): Int {
            return pubLevel.value
        }
    }

    override fun toString(): String {
        return "DocumentSet(id=$id, setMeta=$setMeta)"
    }

    /**
     * Two sets with the same id and setMeta are equal even if all their other fields differ;
     * hashCode uses the same two fields, so the two methods agree.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DocumentSet) {
            return false
        }
        if (this.id != other.id) {
            return false
        }
        if (this.setMeta != other.setMeta) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + setMeta.hashCode()
        return result
    }

}

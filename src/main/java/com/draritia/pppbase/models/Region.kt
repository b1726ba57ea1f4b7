/*
 * Holds one region's id, short and long names and sort order, read and written through a generated
 * Moshi adapter.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)

data class Region(
    val id: Int,
    val shortName: String,
    val longName: String,
    val sortOrder: Int
)

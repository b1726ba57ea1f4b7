/*
 * Reads and writes SetMetaManager.UserSuppliedData as a JSON object with favorites, contactNotes
 * and notes. Unlike the SetMetaManager adapter, all three keys are required and none may be null,
 * so a missing or null key throws rather than falling back to a default. Values read from JSON are
 * copied into mutable collections before the result is built.
 */
package com.draritia.pppbase

import com.draritia.pppbase.SetMetaManager.UserSuppliedData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util as MoshiUtil

class SetMetaManager_UserSuppliedDataJsonAdapter(moshi: Moshi) : JsonAdapter<UserSuppliedData>() {

    private val options: JsonReader.Options = JsonReader.Options.of("favorites", "contactNotes", "notes")

    /**
     * Int::class.javaObjectType gives java.lang.Integer, because collections hold boxed ints.
     */
    private val favoritesAdapter: JsonAdapter<List<Int>> = moshi.adapter<List<Int>>(Types.newParameterizedType(
        MutableList::class.java, Int::class.javaObjectType), emptySet<Annotation>(), "favorites")

    private val contactNotesAdapter: JsonAdapter<Map<String, String>> = moshi.adapter<Map<String,
            String>>(Types.newParameterizedType(MutableMap::class.java, String::class.java,
        String::class.java), emptySet<Annotation>(), "contactNotes")

    /**
     * Int map keys are written as JSON strings and converted back to Int on reading; for example,
     * {"3": "text"} gives key 3.
     */
    private val notesAdapter: JsonAdapter<Map<Int, String>> = moshi.adapter<Map<Int,
            String>>(Types.newParameterizedType(MutableMap::class.java, Int::class.javaObjectType,
        String::class.java), emptySet<Annotation>(), "notes")

    override fun toJson(writer: JsonWriter, value: UserSuppliedData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("favorites")
        favoritesAdapter.toJson(writer, value.favorites)
        writer.name("contactNotes")
        contactNotesAdapter.toJson(writer, value.contactNotes)
        writer.name("notes")
        notesAdapter.toJson(writer, value.notes)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): UserSuppliedData {
        var favorites: List<Int>? = null
        var contactNotes: Map<String, String>? = null
        var notes: Map<Int, String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // JSON null for any of the three keys throws unexpectedNull instead of storing
                // null.
                0 -> favorites = favoritesAdapter.fromJson(reader) ?: throw MoshiUtil.unexpectedNull(
                    "favorites", "favorites", reader)

                1 -> contactNotes = contactNotesAdapter.fromJson(reader) ?: throw MoshiUtil.unexpectedNull(
                    "contactNotes", "contactNotes", reader)

                2 -> notes = notesAdapter.fromJson(reader) ?: throw MoshiUtil.unexpectedNull(
                    "notes", "notes", reader)

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // Each key is checked after the loop, so key order in the JSON does not matter; an object
        // with only {"favorites": []} throws for contactNotes.
        if (favorites == null) {
            throw MoshiUtil.missingProperty("favorites", "favorites", reader)
        }
        if (contactNotes == null) {
            throw MoshiUtil.missingProperty("contactNotes", "contactNotes", reader)
        }
        if (notes == null) {
            throw MoshiUtil.missingProperty("notes", "notes", reader)
        }

        // toMutableList and toMutableMap copy the parsed collections, so UserSuppliedData gets its
        // own mutable instances.
        return UserSuppliedData(
            favorites = favorites.toMutableList(),
            contactNotes = contactNotes.toMutableMap(),
            notes = notes.toMutableMap()
        )
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SetMetaManager.UserSuppliedData)"
    }
}

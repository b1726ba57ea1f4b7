/*
 * Writes and reads SetMetaManager as a flat JSON object with seven named fields. toJson writes all
 * seven names in a fixed order, while fromJson accepts the fields in any order and skips unknown
 * keys. setMeta is the only required field and feeds the constructor. The other fields are
 * assigned afterwards as properties, so absent keys leave the constructor's values in place.
 */
package com.draritia.pppbase

import com.draritia.pppbase.models.SetMeta
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as MoshiUtil

class SetMetaManagerJsonAdapter(moshi: Moshi) : JsonAdapter<SetMetaManager>() {

    /**
     * The index in this list is what selectName returns, so the order must match the when branches
     * in fromJson (0 = setMeta through 6 = hasStrippedContacts).
     */
    private val options: JsonReader.Options = JsonReader.Options.of("setMeta", "singularSetManager",
        "restrictedMD5Entered", "restrictedSHA256Entered", "needsUpdate", "hasRestrictedContacts",
        "hasStrippedContacts")

    private val metaAdapter: JsonAdapter<SetMeta> = moshi.adapter(SetMeta::class.java, emptySet<Annotation>(),
        "setMeta")

    private val singularSetManagerAdapter: JsonAdapter<SetManager> = moshi.adapter(
        SetManager::class.java, emptySet<Annotation>(),
        "singularSetManager")

    /**
     * One String adapter serves both restricted fields, and one Boolean adapter serves all three
     * flags.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet<Annotation>(),
        "restrictedMD5Entered")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet<Annotation>(),
        "needsUpdate")

    override fun toJson(writer: JsonWriter, value: SetMetaManager?) {
        if (value == null) {
            // A null top-level value is rejected here; wrapping the adapter with nullSafe()
            // handles null before this method is reached.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("setMeta")
        metaAdapter.toJson(writer, value.setMeta)
        writer.name("singularSetManager")
        singularSetManagerAdapter.toJson(writer, value.singularSetManager)
        writer.name("restrictedMD5Entered")
        stringAdapter.toJson(writer, value.restrictedMD5Entered)
        writer.name("restrictedSHA256Entered")
        stringAdapter.toJson(writer, value.restrictedSHA256Entered)
        writer.name("needsUpdate")
        booleanAdapter.toJson(writer, value.needsUpdate)
        writer.name("hasRestrictedContacts")
        booleanAdapter.toJson(writer, value.hasRestrictedContacts)
        writer.name("hasStrippedContacts")
        booleanAdapter.toJson(writer, value.hasStrippedContacts)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): SetMetaManager {
        var setMeta: SetMeta? = null
        var singularSetManager: SetManager? = null
        var restrictedMD5Entered: String? = null
        var restrictedSHA256Entered: String? = null
        var needsUpdate: Boolean? = null
        var hasRestrictedContacts: Boolean? = null
        var hasStrippedContacts: Boolean? = null
        // These flags tell a key that is present with a null value apart from a key that is
        // absent: a present null still overwrites the property, and an absent key leaves the
        // constructor's value.
        var singularSetManagerExtraInitialized = false
        var restrictedMD5EnteredExtraInitialized = false
        var restrictedSHA256EnteredExtraInitialized = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // setMeta may not be JSON null; unexpectedNull builds an exception naming the
                // field and the reader's path.
                0 -> setMeta = metaAdapter.fromJson(reader) ?: throw MoshiUtil.unexpectedNull("setMeta",
                    "setMeta", reader)

                1 -> {
                    singularSetManager = singularSetManagerAdapter.fromJson(reader)
                    singularSetManagerExtraInitialized = true
                }

                2 -> {
                    restrictedMD5Entered = stringAdapter.fromJson(reader)
                    restrictedMD5EnteredExtraInitialized = true
                }

                3 -> {
                    restrictedSHA256Entered = stringAdapter.fromJson(reader)
                    restrictedSHA256EnteredExtraInitialized = true
                }

                // The three flags also reject JSON null, but unlike setMeta they may be absent.
                4 -> needsUpdate = booleanAdapter.fromJson(reader) ?: throw MoshiUtil.unexpectedNull(
                    "needsUpdate", "needsUpdate", reader)

                5 -> hasRestrictedContacts = booleanAdapter.fromJson(reader) ?: throw MoshiUtil.unexpectedNull(
                    "hasRestrictedContacts", "hasRestrictedContacts", reader)

                6 -> hasStrippedContacts = booleanAdapter.fromJson(reader) ?: throw MoshiUtil.unexpectedNull(
                    "hasStrippedContacts", "hasStrippedContacts", reader)

                -1 -> {
                    // selectName returns -1 for a key not in options; both the name and its value
                    // are skipped, so extra fields in stored JSON are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // This is checked after the loop because keys can come in any order; an object without
        // setMeta throws missingProperty.
        if (setMeta == null) {
            throw MoshiUtil.missingProperty("setMeta", "setMeta", reader)
        }

        val result = SetMetaManager(setMeta)
        if (singularSetManagerExtraInitialized) result.singularSetManager = singularSetManager
        if (restrictedMD5EnteredExtraInitialized) result.restrictedMD5Entered = restrictedMD5Entered
        if (restrictedSHA256EnteredExtraInitialized) result.restrictedSHA256Entered = restrictedSHA256Entered
        // An absent flag falls back to the constructor's value; for example, JSON without
        // needsUpdate keeps result.needsUpdate as it was.
        result.needsUpdate = needsUpdate ?: result.needsUpdate
        result.hasRestrictedContacts = hasRestrictedContacts ?: result.hasRestrictedContacts
        result.hasStrippedContacts = hasStrippedContacts ?: result.hasStrippedContacts
        return result
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + SetMetaManager::class.java.simpleName + ")"
    }
}

/*
 * Reads and writes Contact as a flat JSON object with Moshi, covering the three constructor values
 * and all sixteen mutable properties. toJson visits all nineteen keys in a fixed order, delegating
 * to shared adapters for ints, strings, booleans and the two nested lists. fromJson walks the
 * object once and stores each recognised key in a local. It then requires setMeta, name and
 * sortOrder, constructs the Contact and copies over only the optional values that were read, so
 * absent keys keep the class defaults. Unknown keys are skipped, and a repeated key keeps its last
 * value.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util

class ContactJsonAdapter(moshi: Moshi) : JsonAdapter<Contact>() {
    /**
     * The index in this list is the branch number in fromJson, for example "zip" is 11 and
     * "number" is 18, so any insertion or reordering must renumber those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "setMeta", "name", "sortOrder", "organization", "title", "email", "capability", "street",
        "city", "state", "country", "zip", "notes", "url", "type", "isHospital", "restricted",
        "isStripped", "number")

    /**
     * Each adapter is looked up once per adapter instance and reused for every field of that type.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "setMeta")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "organization")
    /**
     * The list adapters are requested for List<Capability> and List<ContactNumber>, so Moshi
     * resolves the element adapters for those nested classes.
     */
    private val capabilityListAdapter: JsonAdapter<MutableList<Contact.Capability>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        Contact.Capability::class.java), emptySet(), "capability")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isHospital")

    private val numberListAdapter: JsonAdapter<MutableList<Contact.ContactNumber>> = moshi.adapter(Types.newParameterizedType(List::class.java, Contact.ContactNumber::class.java), emptySet(), "number")

    override fun toJson(writer: JsonWriter, value_: Contact?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Keys go out in the same order as options; null strings pass through
        // nullableStringAdapter, while the lists and booleans are never null on Contact.
        writer.beginObject()
        writer.name("setMeta")
        intAdapter.toJson(writer, value_.setMeta)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("sortOrder")
        intAdapter.toJson(writer, value_.sortOrder)
        writer.name("organization")
        nullableStringAdapter.toJson(writer, value_.organization)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("capability")
        capabilityListAdapter.toJson(writer, value_.capability)
        writer.name("street")
        nullableStringAdapter.toJson(writer, value_.street)
        writer.name("city")
        nullableStringAdapter.toJson(writer, value_.city)
        writer.name("state")
        nullableStringAdapter.toJson(writer, value_.state)
        writer.name("country")
        nullableStringAdapter.toJson(writer, value_.country)
        writer.name("zip")
        nullableStringAdapter.toJson(writer, value_.zip)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, value_.notes)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("isHospital")
        booleanAdapter.toJson(writer, value_.isHospital)
        writer.name("restricted")
        booleanAdapter.toJson(writer, value_.restricted)
        writer.name("isStripped")
        booleanAdapter.toJson(writer, value_.isStripped)
        writer.name("number")
        numberListAdapter.toJson(writer, value_.number)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): Contact {
        reader.beginObject()
        var setMeta: Int? = null
        var name: String? = null
        var sortOrder: Int? = null
        // Optional properties are only applied when present in the JSON
        var organization: String? = null
        var organizationSet = false
        var title: String? = null
        var titleSet = false
        var email: String? = null
        var emailSet = false
        // Lists and booleans have no Set flag because their null local already means absent: a
        // JSON null for them throws instead of being stored.
        var capability: MutableList<Contact.Capability>? = null
        var street: String? = null
        var streetSet = false
        var city: String? = null
        var citySet = false
        var state: String? = null
        var stateSet = false
        var country: String? = null
        var countrySet = false
        var zip: String? = null
        var zipSet = false
        var notes: String? = null
        var notesSet = false
        var url: String? = null
        var urlSet = false
        var type: String? = null
        var typeSet = false
        var isHospital: Boolean? = null
        var restricted: Boolean? = null
        var isStripped: Boolean? = null
        var number: MutableList<Contact.ContactNumber>? = null
        // selectName matches the next key against options and returns its index, or -1 when the
        // key is not listed.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // For a key not in options, its name and value are both consumed so the reader
                    // stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                // For the three required values an explicit null throws unexpectedNull at once;
                // absence is reported after the loop.
                0 -> setMeta = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("setMeta", "setMeta", reader)
                1 -> {
                    name = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("name", "name", reader)
                }
                2 -> {
                    sortOrder = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sortOrder", "sortOrder", reader)
                }
                // Nullable text fields record that the key was seen, so an explicit null stays
                // distinct from a missing key when the value is copied into the result.
                3 -> {
                    organization = nullableStringAdapter.fromJson(reader)
                    organizationSet = true
                }
                4 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    titleSet = true
                }
                5 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    emailSet = true
                }
                6 -> {
                    // A JSON null capability list throws rather than leaving the default empty
                    // list.
                    capability = capabilityListAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("capability", "capability", reader)
                }
                7 -> {
                    street = nullableStringAdapter.fromJson(reader)
                    streetSet = true
                }
                8 -> {
                    city = nullableStringAdapter.fromJson(reader)
                    citySet = true
                }
                9 -> {
                    state = nullableStringAdapter.fromJson(reader)
                    stateSet = true
                }
                10 -> {
                    country = nullableStringAdapter.fromJson(reader)
                    countrySet = true
                }
                11 -> {
                    zip = nullableStringAdapter.fromJson(reader)
                    zipSet = true
                }
                12 -> {
                    notes = nullableStringAdapter.fromJson(reader)
                    notesSet = true
                }
                13 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    urlSet = true
                }
                14 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    typeSet = true
                }
                // Booleans reject JSON null the same way, and a missing key leaves the local null
                // so the class default survives.
                15 -> isHospital = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isHospital", "isHospital", reader)
                16 -> restricted = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("restricted", "restricted", reader)
                17 -> isStripped = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isStripped", "isStripped", reader)
                18 -> {
                    number = numberListAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("number", "number", reader)
                }
            }
        }
        reader.endObject()
        // Required checks run only after endObject, so a missing value is reported once the whole
        // object is consumed; for example {"name":"x","sortOrder":1} throws missingProperty for
        // setMeta.
        if (setMeta == null) {
            throw Util.missingProperty("setMeta", "setMeta", reader)
        }
        if (name == null) {
            throw Util.missingProperty("name", "name", reader)
        }
        if (sortOrder == null) {
            throw Util.missingProperty("sortOrder", "sortOrder", reader)
        }

        // The primary constructor takes only the three required values, and everything else is
        // assigned afterwards on the new instance.
        val result = Contact(setMeta, name, sortOrder)
            if (organizationSet) {
                result.organization = organization
            }
            if (titleSet) {
                result.title = title
            }
            if (emailSet) {
                result.email = email
            }
            // The Elvis operator keeps the constructor's empty list when the key was absent, while
            // a list that was read replaces it.
            result.capability = capability ?: result.capability
            if (streetSet) {
                result.street = street
            }
            if (citySet) {
                result.city = city
            }
            if (stateSet) {
                result.state = state
            }
            if (countrySet) {
                result.country = country
            }
            if (zipSet) {
                result.zip = zip
            }
            if (notesSet) {
                result.notes = notes
            }
            if (urlSet) {
                result.url = url
            }
            if (typeSet) {
                result.type = type
            }
            // Booleans default to false in Contact, so {"restricted":true} on its own sets
            // restricted and leaves isHospital and isStripped false.
            result.isHospital = isHospital ?: result.isHospital
            result.restricted = restricted ?: result.restricted
            result.isStripped = isStripped ?: result.isStripped
            // Numbers are taken as read, with their label and sortOrder, and are not reordered
            // here.
            result.number = number ?: result.number
            return result
    }

    /**
     * Returns the literal text, with the builder sized to its length so it never has to grow.
     */
    override fun toString() = "GeneratedJsonAdapter(Contact)".length.let {
        StringBuilder(it).append("GeneratedJsonAdapter(Contact)")
            .toString()
    }
}

/*
 * Models a directory contact with a required set, name and sort order, optional text fields, a
 * flat address, capabilities and labelled phone numbers. It is built either through the primary
 * constructor, as the JSON adapter does, or from a loosely typed map through the secondary
 * constructor, which casts each entry and fills the mutable properties.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

import java.io.Serializable
import java.util.NoSuchElementException

@JsonClass(generateAdapter = true)
class Contact(
    val setMeta: Int,
    val name: String,
    val sortOrder: Int
) : Serializable {

    var organization: String? = null
    var title: String? = null
    var type: String? = null
    var isHospital = false
    var restricted = false
    var isStripped = false
    var email: String? = null
    var notes: String? = null
    var url: String? = null
    var capability: MutableList<Capability> = mutableListOf<Capability>()
    var number: MutableList<ContactNumber> = mutableListOf<ContactNumber>()

    var street: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var country: String? = null

    @JsonClass(generateAdapter = false)
    enum class AddressPart(private val value: String) {
        Street("Street"),
        City("City"),
        State("State"),
        Country("Country"),
        ZIP("ZIP")
    }

    /**
     * A missing or wrongly typed name or sortOrder makes its cast throw, while the other scalar
     * entries fall back to null or false; organization, title, type and isHospital are not read
     * from the map.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(tocDict: Map<String, Any?>, setMetaId: Int) : this(
        setMeta = setMetaId,
        name = tocDict["name"] as String,
        sortOrder = tocDict["sortOrder"] as Int) {

        restricted = tocDict["restricted"] as? Boolean ?: false
        isStripped = tocDict["isStripped"] as? Boolean ?: false
        email = tocDict["email"] as? String
        notes = tocDict["notes"] as? String
        url = tocDict["url"] as? String

        // Each number takes its label from numbersMap and its list position as sortOrder, so
        // numbers ["555","777"] with labels for both get sortOrder 0 and 1; an unlabelled number
        // throws NoSuchElementException.
        val numbersMap = tocDict["numbersMap"] as? Map<String, String> ?: emptyMap()
        (tocDict["numbers"] as? List<String> ?: emptyList())
            .forEachIndexed { index, value ->
                val label = numbersMap[value] ?: throw NoSuchElementException("No label for number $value")
                number.add(ContactNumber(label, value, index))
            }
        (tocDict["capability"] as? List<Map<String, String>> ?: emptyList()).forEach {
            // Each capability map needs both name and category, or the !! throws.
            capability.add(Capability(it["name"]!!, it["category"]!!))
        }
        (tocDict["address"] as? Map<String, String> ?: emptyMap()).forEach {
            // An address key outside AddressPart makes valueOf throw IllegalArgumentException.
            when (AddressPart.valueOf(it.key)) {
                AddressPart.Street -> {
                    street = it.value
                }
                AddressPart.City -> {
                    city = it.value
                }
                AddressPart.State -> {
                    state = it.value
                }
                AddressPart.ZIP -> {
                    zip = it.value
                }
                AddressPart.Country -> {
                    country = it.value
                }
            }
        }
    }


    /** A phone number.  */
    @JsonClass(generateAdapter = true)
    data class ContactNumber(
        val label: String,
        val number: String,
        val sortOrder: Int
    ) : Serializable

    @JsonClass(generateAdapter = true)
    data class Capability(
        val name: String,
        val category: String
    ) : Serializable
}

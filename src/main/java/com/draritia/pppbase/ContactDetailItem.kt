/*
 * Holds one row of a contact's details as a Type, a label, a value and an Int icon, where the Type
 * names either a single kind or its matching group.
 */
package com.draritia.pppbase

data class ContactDetailItem(
    val type: ContactDetailItem.Type,
    val label: String,
    val value: String,
    val icon: Int
) {
    enum class Type {
        PHONE, PHONE_GROUP,
        EMAIL, EMAIL_GROUP,
        URL, WEBSITE_GROUP,
        ADDRESS_MAP, ADDRESS_GROUP,
        NOTES, NOTES_GROUP,
        CAPABILITY, CAPABILITY_GROUP,
        MAP_PREVIEW
    }
}

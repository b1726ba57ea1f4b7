/*
 * Formats a Contact for display by joining its title and organization into one line, and maps a
 * capability's category text to a drawable icon resource.
 */
package com.draritia.pppbase.models

import com.draritia.pppbase.R

/**
 * Null and empty strings both count as absent. Title "Dr" with organization "Clinic" gives "Dr,
 * Clinic", either one alone is returned unchanged, and with neither the result is an empty string.
 */
fun Contact.toDisplayName(): String {
    val titleText: String? = this.title
    val orgText: String? = this.organization

    val hasTitle = titleText != null && titleText.isNotEmpty()
    val hasOrg = orgText != null && orgText.isNotEmpty()

    if (hasTitle && hasOrg)
        return "$titleText, $orgText"
    if (hasTitle)
        return titleText
    if (hasOrg)
        return orgText
    return ""
}

/**
 * The category is uppercased before matching, so "stroke" and "Stroke" both pick the stroke icon.
 * Any category not listed, an empty one included, falls back to the generic other-service icon.
 */
fun Contact.Capability.getCapabilityIconRes(): Int {
    return when (this.category.uppercase()) {
        "STROKE" -> R.drawable.ic_stroke
        "TRAUMA" -> R.drawable.ic_trauma
        "BASE_HOSPITAL" -> R.drawable.ic_base_hospital
        "RESUSCITATION" -> R.drawable.ic_resuscitation
        "PSYCHIATRIC" -> R.drawable.ic_psychiatric
        "HYPERBARIC_CHAMBER" -> R.drawable.ic_hyperbaric_chamber
        "BURN" -> R.drawable.ic_burn
        "STEMI" -> R.drawable.ic_stemi
        "BARIATRIC" -> R.drawable.ic_bariatric
        "HELICOPTER" -> R.drawable.ic_helicopter
        "LABOR_AND_DELIVERY" -> R.drawable.ic_labordelivery
        "SEXUAL_ASSAULT" -> R.drawable.ic_sexualassault
        else -> R.drawable.ic_other_service
    }
}

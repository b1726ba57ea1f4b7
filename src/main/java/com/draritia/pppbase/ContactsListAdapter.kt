/*
 * Binds Contact objects to recycled list rows that show a name, an optional organization line, and
 * either a restriction banner or a strip of capability icons. getView reuses the ViewHolder kept
 * in the row's tag and first hides the banner and the strip. It then shows one of them based on
 * the current set's password setting and whether the user is verified. bindCapabilities rebuilds
 * the icon strip from scratch on each bind.
 */
package com.draritia.pppbase

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.draritia.pppbase.models.Contact
import com.draritia.pppbase.models.getCapabilityIconRes
import com.draritia.pppbase.models.toDisplayName

class ContactsListAdapter(
    context: Context,
    resource: Int,
    private val items: MutableList<Contact>
) : ArrayAdapter<Contact?>(context, resource, items) {
    /**
     * Caches a row's child views so findViewById runs only once per inflated row; a field stays
     * null when the layout has no view with that id.
     */
    data class ViewHolder(
        var name: TextView? = null,
        var organization: TextView? = null,
        var capabilitiesContainer: LinearLayout? = null,
        var restrictedText: TextView? = null,
        var restrictedContainer: LinearLayout? = null,
        var restrictedIcon: ImageView? = null,
    )

    /**
     * Reads the backing list directly so the return type is a non-null Contact; an out-of-range
     * position throws.
     */
    override fun getItem(position: Int): Contact {
        return items[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        val contact = getItem(position)
        val holder: ViewHolder
        if (convertView != null) {
            v = convertView
            // A recycled row always carries the holder that was stored in its tag when it was
            // inflated below.
            holder = convertView.tag as ViewHolder
        } else {
            holder = ViewHolder()
            val vi: LayoutInflater = LayoutInflater.from(parent.context)
            v = vi.inflate(R.layout.list_row, parent, false)
            holder.apply {
                name = v.findViewById(R.id.name_entry)
                organization = v.findViewById(R.id.organization_entry)
                capabilitiesContainer =
                    v.findViewById(R.id.capabilities_container)
                restrictedText = v.findViewById(R.id.restricted_text)
                restrictedContainer = v.findViewById(R.id.restricted_status_container)
                restrictedIcon = v.findViewById(R.id.restricted_icon)
                // Make horizontal scroll view not interfere with list item clicks
                v.findViewById<HorizontalScrollView?>(R.id.capabilities_scroll_view)?.apply {
                    isClickable = false
                    isFocusable = false
                }
                // Inside apply, this is the holder, so storing it in the tag lets later calls
                // reuse it.
                v.tag = this
            }
        }
        holder.name?.let { it.setText(contact.name) }
        val displayName = contact.toDisplayName()
        // An empty display name hides the organization line entirely so it takes no space.
        if (displayName.isNotEmpty()) {
            holder.organization?.let {
                it.text = displayName
                it.visibility = View.VISIBLE
            }
        } else {
            holder.organization?.visibility = View.GONE
        }
        // Hidden first because a recycled row may still show the banner or the capability strip
        // from a previous contact.
        holder.restrictedContainer?.visibility = View.GONE
        (holder.capabilitiesContainer?.parent as? View)?.visibility = View.GONE
        // The double-bang throws a NullPointerException if no set manager is current when a row is
        // bound.
        val setManager = DataManager.currentSetManager()!!
        val setMetaManager = setManager.setMetaManager
        // In a password-protected set with an unverified user, restricted contacts get the
        // restricted banner instead of capabilities. Otherwise the banner appears only for
        // stripped contacts.
        if (Util.isPasswordRequired(setMetaManager) && !UserAccount.isUserVerified(setMetaManager.getId())) {
            if (contact.restricted) {
                holder.restrictedText?.setText(R.string.entry_restricted)
                holder.restrictedIcon?.setColorFilter(parent.context.getColor(R.color.primary))
                holder.restrictedContainer?.visibility = View.VISIBLE
            } else {
                holder.capabilitiesContainer?.let {
                    bindCapabilities(it, contact, parent.context)
                }
            }
        } else {
            val context = parent.context
            if (contact.isStripped) {
                holder.restrictedText?.setText(R.string.entry_stripped)
                holder.restrictedIcon?.setColorFilter(parent.context.getColor(R.color.primary))
                holder.restrictedContainer?.visibility = View.VISIBLE
            } else {
                holder.capabilitiesContainer?.let { bindCapabilities(it, contact, context) }
            }
        }
        return v
    }

    private fun bindCapabilities(
        container: LinearLayout,
        contact: Contact,
        context: Context,
    ) {
        // Clearing first stops icons from a previous contact in a recycled row from piling up.
        container.removeAllViews()
        // The container's parent is hidden when there are no capabilities, so the row keeps no
        // empty strip.
        if (contact.capability.isEmpty()) {
            (container.parent as? View)?.visibility = View.GONE
        } else {
            (container.parent as? View)?.visibility = View.VISIBLE
            for (capability in contact.capability) {
                // Sizes are dp converted to pixels; for example, at density 2.0 each icon is 56 px
                // square with 8 px padding and an 8 px right margin.
                val imgSize = (28 * context.resources.displayMetrics.density).toInt()
                val padding = (4 * context.resources.displayMetrics.density).toInt()

                val img = ImageView(context).apply {
                    setImageResource(capability.getCapabilityIconRes())
                    setColorFilter(context.getColor(R.color.primary))
                    setBackgroundResource(R.drawable.capability_icon_background)
                    scaleType = ImageView.ScaleType.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        imgSize,
                        imgSize
                    ).apply {
                        setMargins(0, 0, (4 * context.resources.displayMetrics.density).toInt(), 0)
                    }
                    setPadding(padding, padding, padding, padding)
                    // Ensure click events pass through to the list item
                    isClickable = false
                    isFocusable = false
                }
                container.addView(img)
            }
        }
    }
}

/*
 * Backs a RecyclerView that shows a contact's details as rows of different styles. getItemViewType
 * maps each ContactDetailItem's type to an integer view type, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder dispatches by holder class to that holder's
 * bind. Phone-number and capability rows are built from the lists given to the constructor, not
 * from the item. Map and address rows hand their views to the optional iconBinder. Taps reach the
 * caller through onItemClick, and group rows build a fresh ContactDetailItem for the single number
 * or capability tapped.
 */
package com.draritia.pppbase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.draritia.pppbase.models.Contact
import com.draritia.pppbase.models.getCapabilityIconRes

/**
 * items fixes both the row count and each row's type. phoneNumbers and capabilities are shared by
 * every phone group row and every capability group row, so two such group rows would show the same
 * entries.
 */
class ContactDetailAdapter(
    private val items: List<ContactDetailItem>,
    private val onItemClick: (ContactDetailItem) -> Unit,
    private val iconBinder: ((ImageView, ImageView, TextView) -> Unit)?,
    private val phoneNumbers: List<Contact.ContactNumber>,
    private val capabilities: List<Contact.Capability>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The codes only need to be distinct. getItemViewType produces them and onCreateViewHolder
     * reads them back, so a new row kind must be added to both.
     */
    companion object {
        private const val TYPE_CARD = 0
        private const val TYPE_MAP_PREVIEW = 1
        private const val TYPE_PHONE_NUMBERS = 2
        private const val TYPE_CAPABILITIES = 3
        private const val TYPE_ADDRESS = 4
        private const val TYPE_EMAIL = 5
        private const val TYPE_WEBSITE = 6
        private const val TYPE_NOTES = 7
    }

    /**
     * Each group type gets its own view type. Any other type, such as PHONE, EMAIL, URL or
     * ADDRESS_MAP, falls through to TYPE_CARD and is drawn by CardViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            ContactDetailItem.Type.MAP_PREVIEW -> TYPE_MAP_PREVIEW
            ContactDetailItem.Type.PHONE_GROUP -> TYPE_PHONE_NUMBERS
            ContactDetailItem.Type.CAPABILITY_GROUP -> TYPE_CAPABILITIES
            ContactDetailItem.Type.ADDRESS_GROUP -> TYPE_ADDRESS
            ContactDetailItem.Type.EMAIL_GROUP -> TYPE_EMAIL
            ContactDetailItem.Type.WEBSITE_GROUP -> TYPE_WEBSITE
            ContactDetailItem.Type.NOTES_GROUP -> TYPE_NOTES
            else -> TYPE_CARD
        }
    }

    /**
     * Dispatches on the holder class created in onCreateViewHolder, so the binding follows the
     * layout chosen there. A holder of any other class is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CardViewHolder -> holder.bind(items[position], onItemClick)
            is MapPreviewViewHolder -> holder.bind(items[position], onItemClick, iconBinder)
            is PhoneNumbersViewHolder -> holder.bind(items[position], onItemClick, phoneNumbers)
            is CapabilityViewHolder -> holder.bind(items[position], onItemClick, capabilities)
            is IconTextViewHolder -> holder.bind(items[position], onItemClick, iconBinder)
            is NotesViewHolder -> holder.bind(items[position], onItemClick)
        }
    }

    /**
     * Each layout is inflated with attachToRoot false because RecyclerView attaches the view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_MAP_PREVIEW -> MapPreviewViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact_detail_map_preview, parent, false)
            )
            TYPE_PHONE_NUMBERS -> PhoneNumbersViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact_detail_phone_numbers, parent, false)
            )
            TYPE_CAPABILITIES -> CapabilityViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact_detail_capabilities, parent, false)
            )
            TYPE_ADDRESS -> IconTextViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact_detail_address, parent, false)
            )
            // Email, website and notes groups share one layout and one holder, so they differ only
            // in the label, icon and value each item carries.
            TYPE_EMAIL, TYPE_WEBSITE, TYPE_NOTES -> NotesViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact_detail_notes, parent, false)
            )
            else -> CardViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact_detail_notes, parent, false)
            )
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The constructor casts itemView to CardView, so the inflated root must be a CardView or a
     * ClassCastException is thrown.
     */
    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView as CardView
        private val iconView: ImageView = itemView.findViewById(R.id.card_icon)
        private val titleView: TextView = itemView.findViewById(R.id.card_title)

        /**
         * Shows the item's icon and value, then picks the tappable or static style from the item
         * type.
         */
        fun bind(item: ContactDetailItem, onItemClick: (ContactDetailItem) -> Unit) {
            // Set data
            iconView.setImageResource(item.icon)
            titleView.text = item.value

            // Set click listener and style based on item type
            when (item.type) {
                // Only these four types become tappable, raised cards. Every other type reaching
                // this holder is drawn flat and is not clickable.
                ContactDetailItem.Type.PHONE,
                ContactDetailItem.Type.EMAIL,
                ContactDetailItem.Type.URL,
                ContactDetailItem.Type.ADDRESS_MAP -> {
                    setupClickableCard(item, onItemClick)
                }
                else -> {
                    setupStaticCard(item, onItemClick)
                }
            }
        }

        /**
         * The lower elevation and isClickable false mark the card as display only. This path
         * registers no click listener of its own.
         */
        private fun setupStaticCard(item: ContactDetailItem, onItemClick: (ContactDetailItem) -> Unit) {
            cardView.cardElevation = 2f
            cardView.isClickable = false
        }

        /**
         * The card is made focusable as well as clickable so keyboard and accessibility focus can
         * reach it. The listener reports the bound item itself.
         */
        private fun setupClickableCard(item: ContactDetailItem, onItemClick: (ContactDetailItem) -> Unit) {
            cardView.isClickable = true
            cardView.isFocusable = true
            cardView.setOnClickListener { view ->
                onItemClick(item)
            }
            cardView.cardElevation = 4f
        }
    }

    /**
     * Draws every phone number in one card by inflating a child row per number into
     * phones_container.
     */
    class PhoneNumbersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val phonesContainer: LinearLayout = itemView.findViewById(R.id.phones_container)

        fun bind(
            item: ContactDetailItem,
            onItemClick: (ContactDetailItem) -> Unit,
            phoneNumbers: List<Contact.ContactNumber>
        ) {
            // Holders are recycled, so old rows are cleared first. Without this, each rebind would
            // append the numbers again.
            phonesContainer.removeAllViews()
            
            phoneNumbers.forEachIndexed { index, contactNumber ->
                val phoneView = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.item_phone_number, phonesContainer, false)
                
                val numberText = phoneView.findViewById<TextView>(R.id.phone_number)
                val labelText = phoneView.findViewById<TextView>(R.id.phone_label)
                
                numberText.text = contactNumber.number
                labelText.text = contactNumber.label
                
                // A tap on one number reports a new PHONE item built from that number's label and
                // number with the call icon, not the group item passed to bind.
                phoneView.setOnClickListener {
                    val phoneDetailItem = ContactDetailItem(
                        ContactDetailItem.Type.PHONE,
                        contactNumber.label,
                        contactNumber.number,
                        R.drawable.baseline_call_24
                    )
                    onItemClick(phoneDetailItem)
                }
                
                // A divider follows every row except the last. With three numbers, rows 0 and 1
                // each get a divider, leaving five children in the container.
                if (index < phoneNumbers.size - 1) {
                    val divider = View(itemView.context)
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1
                    )
                    // Margins are in pixels, indenting the divider 48 on the left and 16 on the
                    // right.
                    params.setMargins(
                        48,
                        0,
                        16,
                        0
                    )
                    divider.layoutParams = params
                    divider.setBackgroundColor(
                        androidx.core.content.ContextCompat.getColor(
                            itemView.context,
                            android.R.color.darker_gray
                        )
                    )
                    // The low alpha on darker_gray keeps the 1-pixel line faint.
                    divider.alpha = 0.2f
                    phonesContainer.addView(phoneView)
                    phonesContainer.addView(divider)
                } else {
                    // No divider after last item
                    phonesContainer.addView(phoneView)
                }
            }
        }
    }

    /**
     * Builds one child row per capability, showing the icon from getCapabilityIconRes and the
     * capability name.
     */
    class CapabilityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val capabilitiesContainer: LinearLayout = itemView.findViewById(R.id.capabilities_container)
        
        fun bind(
            item: ContactDetailItem,
            onItemClick: (ContactDetailItem) -> Unit,
            capabilities: List<Contact.Capability>
        ) {

            // Cleared for the same reason as the phone rows, since the holder may be rebound.
            capabilitiesContainer.removeAllViews()
            
            capabilities.forEach { capability ->
                val capabilityView = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.item_capability, capabilitiesContainer, false)
                
                val iconView = capabilityView.findViewById<ImageView>(R.id.capability_icon)
                val nameText = capabilityView.findViewById<TextView>(R.id.capability_name)
                
                // The icon view is treated as optional here; if the row layout lacks it, only the
                // icon is skipped.
                iconView?.setImageResource(capability.getCapabilityIconRes())
                nameText.text = capability.name
                
                // The tapped item is a CAPABILITY with the category as its label, underscores
                // turned into spaces, and the name as its value. A category A_B therefore shows as
                // A B.
                capabilityView.setOnClickListener {
                    val capabilityDetailItem = ContactDetailItem(
                        ContactDetailItem.Type.CAPABILITY,
                        capability.category.replace("_", " "),
                        capability.name,
                        R.drawable.baseline_star_24
                    )
                    onItemClick(capabilityDetailItem)
                }
                
                capabilitiesContainer.addView(capabilityView)
            }
        }
    }

    /**
     * Used for the address group. It sets the item value as the title and reports taps with the
     * bound item.
     */
    class IconTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView: ImageView = itemView.findViewById(R.id.icon_view)
        private val secondaryIconView: ImageView = itemView.findViewById(R.id.icon_view_2)
        private val titleView: TextView = itemView.findViewById(R.id.title_view)

        fun bind(
            item: ContactDetailItem,
            onItemClick: (ContactDetailItem) -> Unit,
            iconBinder: ((ImageView, ImageView, TextView) -> Unit)?
        ) {
            // Set data
            titleView.text = item.value

            // Set click listener
            itemView.setOnClickListener { view ->
                onItemClick(item)
            }

            // Runs last, so iconBinder sees the title already set and may replace the icons or the
            // title. With no binder, the icons keep whatever the layout defines.
            iconBinder?.invoke(iconView, secondaryIconView, titleView)
        }
    }

    /**
     * Reads the same three ids as IconTextViewHolder, here from the map preview layout, and names
     * them for their map, overlay and caption roles.
     */
    class MapPreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mapImageView: ImageView = itemView.findViewById(R.id.icon_view)
        private val overlayImageView: ImageView = itemView.findViewById(R.id.icon_view_2)
        private val captionView: TextView = itemView.findViewById(R.id.title_view)

        fun bind(
            item: ContactDetailItem,
            onItemClick: (ContactDetailItem) -> Unit,
            iconBinder: ((ImageView, ImageView, TextView) -> Unit)?
        ) {
            captionView.text = item.value
            itemView.setOnClickListener { view ->
                onItemClick(item)
            }
            // Filling the map image is left entirely to iconBinder.
            iconBinder?.invoke(mapImageView, overlayImageView, captionView)
        }
    }

    /**
     * Shows a section label above an icon and value, with the whole row tappable.
     */
    class NotesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val labelView: TextView = itemView.findViewById(R.id.notes_label)
        private val iconView: ImageView = itemView.findViewById(R.id.card_icon)
        private val detailView: TextView = itemView.findViewById(R.id.card_title)

        fun bind(item: ContactDetailItem, onItemClick: (ContactDetailItem) -> Unit) {
            // Set the section label
            labelView.text = item.label

            // Set the detail content
            iconView.setImageResource(item.icon)
            detailView.text = item.value

            // Every notes-style row reports the bound item on tap, whatever its group type.
            itemView.setOnClickListener {
                onItemClick(item)
            }
        }
    }
}

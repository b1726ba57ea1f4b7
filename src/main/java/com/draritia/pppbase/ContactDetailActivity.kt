/*
 * Shows one contact that arrives as a serialized Contact extra, as a header with the name and
 * title/organization plus a RecyclerView of group rows for address, phone, email, website, notes
 * and capabilities. onCreate runs a fixed sequence: views are found, the header is filled, the
 * adapter is created over the shared items list, and only then is the list filled and the adapter
 * notified. When the adapter hands over map views, the address is geocoded and a matching map tile
 * is downloaded on background coroutines that all hang off mapJob, which onDestroy cancels. Row
 * clicks are routed by item type to a phone call (behind a confirmation and the CALL_PHONE
 * permission), email, browser, maps, or the clipboard.
 */
package com.draritia.pppbase

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draritia.pppbase.models.Contact
import java.util.Locale
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class ContactDetailActivity : AppCompatActivity() {

    /**
     * Assigned once at the start of onCreate; every later step reads it, so nothing may touch it
     * before that assignment.
     */
    private lateinit var contact: Contact
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ContactDetailAdapter
    /**
     * The adapter is given this same list instance, so populateItems edits it in place and then
     * notifies the adapter rather than passing a new list.
     */
    private val items = mutableListOf<ContactDetailItem>()
    /**
     * Holds the number across the asynchronous permission request so onRequestPermissionsResult
     * can place the call; both result branches clear it.
     */
    private var pendingPhoneNumber: String? = null
    /** Parent of the geocoding and tile coroutines; cancelled when this screen is destroyed. */
    private val mapJob = Job()

    private lateinit var contactName: TextView
    private lateinit var contactOrganization: TextView

    /**
     * Order matters: views must be found before bindContactInfo writes to them, and the adapter
     * must exist before populateItems calls notifyDataSetChanged on it, or the lateinit access
     * throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_detail)

        // Get contact from intent - API level compatible extraction
        contact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The extra is required: a missing extra makes the !! throw here, and the older
            // branch's cast would fail the same way.
            intent.getSerializableExtra(EXTRA_CONTACT, Contact::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(EXTRA_CONTACT) as Contact
        }

        bindViews()
        setupActionBar()
        bindContactInfo()
        setupRecyclerView()
        populateItems()
        applyEdgeToEdgeInsets()
        setupBackHandler()
    }

    private fun bindViews() {
        contactName = findViewById(R.id.contactName)
        contactOrganization = findViewById(R.id.contactOrganization)
        recyclerView = findViewById(R.id.detailRecyclerView)
    }

    private fun setupActionBar() {
        // Hide the action bar
        supportActionBar?.hide()
    }

    private fun bindContactInfo() {
        contactName.text = contact.name

        // Show title/organization if available
        val titleOrg = listOfNotNull(
            contact.title?.takeIf { it.isNotEmpty() },
            contact.organization?.takeIf { it.isNotEmpty() }
        )

        // Joins whichever of title and organization is non-blank, for example title "Lead" and
        // organization "Rescue Unit" give "Lead, Rescue Unit", and title alone gives "Lead"; with
        // neither, the line is removed from layout.
        if (titleOrg.isNotEmpty()) {
            val titleOrgText = when {
                titleOrg.size == 2 -> "${titleOrg[0]}, ${titleOrg[1]}"
                else -> titleOrg[0]
            }
            contactOrganization.text = titleOrgText
            contactOrganization.visibility = View.VISIBLE
        } else {
            contactOrganization.visibility = View.GONE
        }

        // Setup close button
        val closeCard: CardView = findViewById(R.id.closeCard)
        closeCard.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The phone and capability lists go to the adapter directly because their rows only carry
        // counts; the icon binder ignores its third argument, and each call starts a fresh geocode
        // and tile fetch for the views it receives.
        adapter = ContactDetailAdapter(
            items = items,
            onItemClick = { item -> handleItemClick(item) },
            iconBinder = { mapImageView, mapPinView, _ ->
                setupMapForViews(mapImageView, mapPinView)
            },
            phoneNumbers = contact.number,
            capabilities = contact.capability
        )
        recyclerView.adapter = adapter
    }

    private fun populateItems() {
        // Clearing first keeps a repeated call from duplicating rows.
        items.clear()

        // Show address group if any address info is available
        if (hasAddressInfo()) {
            items.add(
                ContactDetailItem(
                    ContactDetailItem.Type.ADDRESS_GROUP,
                    "Address",
                    buildAddressText(),
                    R.drawable.ic_map_pin
                )
            )
        }

        // Show phone group if there are phone numbers
        if (contact.number.isNotEmpty()) {
            // Builds the summary text, for example 1 gives "1 number" and 3 gives "3 numbers".
            val phoneCount = contact.number.size
            items.add(
                ContactDetailItem(
                    ContactDetailItem.Type.PHONE_GROUP,
                    "Phone",
                    "$phoneCount number${if (phoneCount == 1) "" else "s"}",
                    R.drawable.ic_tv
                )
            )
        }

        // Show email group if available
        contact.email?.takeIf { it.isNotEmpty() }?.let { email ->
            items.add(
                ContactDetailItem(
                    ContactDetailItem.Type.EMAIL_GROUP,
                    "Email",
                    email,
                    R.drawable.ic_mail_pin
                )
            )
        }

        // Show website group if available
        contact.url?.takeIf { it.isNotEmpty() }?.let { url ->
            items.add(
                ContactDetailItem(
                    ContactDetailItem.Type.WEBSITE_GROUP,
                    "Website",
                    url,
                    R.drawable.ic_globe
                )
            )
        }

        // Show notes group if available
        contact.notes?.takeIf { it.isNotEmpty() }?.let { notes ->
            items.add(
                ContactDetailItem(
                    ContactDetailItem.Type.NOTES_GROUP,
                    "Notes",
                    notes,
                    R.drawable.ic_notes
                )
            )
        }

        // Show capabilities if available
        if (contact.capability.isNotEmpty()) {
            // Same pluralising as the phone row: 1 gives "1 capability" and 4 gives "4
            // capabilities".
            val capabilityCount = contact.capability.size
            items.add(
                ContactDetailItem(
                    ContactDetailItem.Type.CAPABILITY_GROUP,
                    "Capabilities",
                    "$capabilityCount capabilit${if (capabilityCount == 1) "y" else "ies"}",
                    R.drawable.ic_hospital
                )
            )
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Street, then city/state/zip joined by commas, then country, one per line; for example street
     * "12 Main St", city "Springfield", zip "12345" and no state or country give "12 Main
     * St\nSpringfield, 12345".
     */
    private fun buildAddressText(): String {
        val parts = mutableListOf<CharSequence>()

        contact.street?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }

        val cityStateZip = listOfNotNull(
            contact.city?.takeIf { it.isNotEmpty() },
            contact.state?.takeIf { it.isNotEmpty() },
            contact.zip?.takeIf { it.isNotEmpty() }
        ).joinToString(", ")

        if (cityStateZip.isNotEmpty()) {
            parts.add(cityStateZip)
        }

        contact.country?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }

        return parts.joinToString("\n")
    }

    private fun setupMapForViews(mapImageView: ImageView, mapPinView: ImageView) {
        // The same text shown in the address row is used as the geocoder query.
        val addressString = buildAddressText()

        // Geocoding blocks, so it runs on the IO dispatcher; making mapJob the parent lets
        // onDestroy cancel this work.
        CoroutineScope(Dispatchers.IO + mapJob).launch {
            try {
                val geocoder = Geocoder(this@ContactDetailActivity, Locale.getDefault())
                // Caps the lookup at 8 seconds; a timeout, a caught exception and an empty result
                // all end up as null or empty and take the hide branch below.
                val addresses = withTimeoutOrNull(8000) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // Asks for at most one match; only the first is used.
                            geocoder.getFromLocationName(addressString, 1)
                        } else {
                            @Suppress("DEPRECATION")
                            geocoder.getFromLocationName(addressString, 1)
                        }
                    } catch (ex: Exception) {
                        Util.logMessage("e", "PPP", ex.toString())
                        null
                    }
                }
                if (!addresses.isNullOrEmpty()) {
                    processGeocodeResult(addresses[0], mapImageView, mapPinView)
                } else {
                    // Map should only show when we can add a marker using the coordinates of a known address.
                    // If we can't add a map pin for the address we will hide the map image.
                    withContext(Dispatchers.Main) {
                        hideMapImageViews(mapImageView, mapPinView)
                    }
                }
            } catch (e: Exception) {
                // Catches failures outside the inner try, such as constructing the Geocoder, and
                // switches to the main thread because views may only be changed there.
                Util.logMessage("e", "PPP", e.toString())
                withContext(Dispatchers.Main) {
                    hideMapImageViews(mapImageView, mapPinView)
                }
            }
        }
    }

    /**
     * Called from the geocoding coroutine; it turns the coordinates into a tile index, then starts
     * a second coroutine under mapJob to download that tile.
     */
    private fun processGeocodeResult(address: Address, mapImageView: ImageView, mapPinView: ImageView) {
        try {
            val lat = address.latitude
            val lng = address.longitude

            val zoom = 15
            // Standard Web Mercator tile indexing: at zoom 15 there are n = 32768 tiles per axis,
            // so latitude 0 and longitude 0 give xTile = 180/360 × 32768 = 16384 and yTile = (1 −
            // ln(1)/π)/2 × 32768 = 16384, while longitude 90 gives xTile = 24576.
            val n = 2.0.pow(zoom)
            val xTile = (lng + 180) / 360 * n
            val yTile = (1 - ln(tan(Math.PI * lat / 180) + 1 / cos(Math.PI * lat / 180)) / Math.PI) / 2 * n

            // Truncation selects the tile that contains the point; for in-range coordinates both
            // values are non-negative, so this equals flooring.
            val tileX = xTile.toInt()
            val tileY = yTile.toInt()

            // Tile path is zoom/x/y, for example 15/16384/16384 for the point above.
            val tileUrl = "https://a.tile.openstreetmap.org/$zoom/$tileX/$tileY.png"

            CoroutineScope(Dispatchers.IO + mapJob).launch {
                // Bounds the whole download at 5 seconds on top of the 3-second connect and read
                // timeouts set below.
                val bitmap = withTimeoutOrNull(5000) {
                    try {
                        val connection = java.net.URL(tileUrl).openConnection() as java.net.HttpURLConnection
                        // Headers send the app name with the version label from
                        // Util.getVersionLabel.
                        connection.setRequestProperty("User-Agent", "ParamedicProtocolProvider/${Util.getVersionLabel()} (https://www.vendor.example; support@vendor.example)")
                        connection.setRequestProperty("Referer", "https://www.vendor.example")
                        connection.instanceFollowRedirects = true
                        connection.connectTimeout = 3000
                        connection.readTimeout = 3000
                        try {
                            // use closes the stream and finally always disconnects; decodeStream
                            // can yield null for data it cannot decode, which leads to the hide
                            // path just like a thrown error.
                            connection.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
                        } finally {
                            connection.disconnect()
                        }
                    } catch (e: Exception) {
                        Util.logMessage("e", "PPP", "Map tile loading failed: ${e.message}")
                        null
                    }
                }
                // Views are updated on the main thread; the pin is shown only once a tile has
                // actually loaded.
                withContext(Dispatchers.Main) {
                    if (bitmap != null) {
                        mapImageView.setImageBitmap(bitmap)
                        mapPinView.visibility = View.VISIBLE
                    } else {
                        hideMapImageViews(mapImageView, mapPinView)
                    }
                }
            }
        } catch (e: Exception) {
            Util.logMessage("e", "PPP", e.toString())
            hideMapImageViews(mapImageView, mapPinView)
        }
    }

    /**
     * GONE rather than INVISIBLE, so the map area takes no space when no location could be shown.
     */
    private fun hideMapImageViews(mapImageView: ImageView, mapPinView: ImageView) {
        mapImageView.visibility = View.GONE
        mapPinView.visibility = View.GONE
    }

    /**
     * True when any one of the five address fields is non-empty, matching the parts
     * buildAddressText can emit.
     */
    private fun hasAddressInfo(): Boolean {
        return !contact.street.isNullOrEmpty() ||
            !contact.city.isNullOrEmpty() ||
            !contact.state.isNullOrEmpty() ||
            !contact.zip.isNullOrEmpty() ||
            !contact.country.isNullOrEmpty()
    }

    private fun handleItemClick(item: ContactDetailItem) {
        when (item.type) {
            ContactDetailItem.Type.PHONE -> {
                // CALL_PHONE is a runtime permission; without it the number is parked and the
                // system prompt is shown.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    callPhoneNumber(item.value)
                } else {
                    pendingPhoneNumber = item.value
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PHONE)
                }
            }
            ContactDetailItem.Type.EMAIL, ContactDetailItem.Type.EMAIL_GROUP -> {
                // The value is placed after mailto: unencoded, so the email app receives it as the
                // recipient.
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${item.value}"))
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Unable to open email app", Toast.LENGTH_SHORT).show()
                    Util.logMessage("e", "PPP", e.toString())
                }
            }
            ContactDetailItem.Type.URL, ContactDetailItem.Type.WEBSITE_GROUP -> {
                // Any launch failure, such as no app handling the URI, is reported with a toast
                // instead of crashing.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.value))
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Unable to open URL", Toast.LENGTH_SHORT).show()
                    Util.logMessage("e", "PPP", e.toString())
                }
            }
            ContactDetailItem.Type.ADDRESS_MAP, ContactDetailItem.Type.MAP_PREVIEW, ContactDetailItem.Type.ADDRESS_GROUP -> {
                // The geo:0,0?q= form asks the maps app to search the text; Uri.encode escapes the
                // newlines and commas from buildAddressText so the whole address stays one query.
                val mapUrl = "geo:0,0?q=${Uri.encode(item.value)}"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl))
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Unable to open maps", Toast.LENGTH_SHORT).show()
                    Util.logMessage("e", "PPP", e.toString())
                }
            }
            else -> {
                // Copy text fields to clipboard
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Every other type lands here, including the notes group built above; the row
                // label becomes the clip description.
                clipboard.setPrimaryClip(ClipData.newPlainText(item.label, item.value))
                Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun callPhoneNumber(phoneNumber: String) {
        // Trimmed so surrounding whitespace is not sent in the tel: URI; a blank result is
        // rejected before any dialog.
        val trimmedNumber = phoneNumber.trim()
        if (trimmedNumber.isEmpty()) {
            Toast.makeText(this, "Invalid phone number", Toast.LENGTH_SHORT).show()
            return
        }
        // ACTION_CALL dials at once with no system confirmation, so this dialog is the only chance
        // to cancel.
        AlertDialog.Builder(this)
            .setTitle("Make Call")
            .setMessage("Call $trimmedNumber?")
            .setPositiveButton("Call") { _, _ ->
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$trimmedNumber"))
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Unable to make call", Toast.LENGTH_SHORT).show()
                    Util.logMessage("e", "PPP", e.toString())
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onDestroy() {
        // Cancelling the parent job before teardown stops the geocode and tile coroutines from
        // touching this screen's views after it is gone.
        mapJob.cancel()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PHONE) {
            // grantResults can be empty when the permission prompt is interrupted, and that case
            // is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingPhoneNumber?.let { callPhoneNumber(it) }
                pendingPhoneNumber = null
            } else {
                Toast.makeText(this, "Phone permission is required to make calls", Toast.LENGTH_SHORT).show()
                pendingPhoneNumber = null
            }
        }
    }

    /**
     * Back always closes this screen, the same as the close button.
     */
    private fun setupBackHandler() {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun applyEdgeToEdgeInsets() {
        // Handle edge-to-edge insets for API 35+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val coordinator: LinearLayout = findViewById(R.id.contact_detail_coordinator)
            ViewCompat.setOnApplyWindowInsetsListener(coordinator) { view, windowInsets ->
                applyWindowInsetsPadding(view, windowInsets)
            }
        }
    }

    private fun applyWindowInsetsPadding(
        view: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Pads the root by the system bar insets so content sits clear of the status and
        // navigation bars.
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        // Returning the insets unconsumed lets child views still receive them.
        return windowInsets
    }

    companion object {
        /**
         * Intent key under which callers must put the Contact; onCreate requires it.
         */
        const val EXTRA_CONTACT = "extra_contact"
        /**
         * Matched in onRequestPermissionsResult to recognise the call-permission request.
         */
        private const val REQUEST_CALL_PHONE = 1
    }
}

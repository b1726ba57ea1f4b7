/*
 * Holds one SetMeta together with an optional SetManager and the per-set data kept on the device:
 * a contacts list, plus favorites and notes, each stored as a JSON file in a directory named after
 * the set's id. The load methods read those files through a Moshi instance built with
 * SetMetaAdapterFactory and fall back to empty data when reading fails, while the save methods
 * create the directory and then write the files back. Computed properties decide whether the set
 * needs a download, whether it can be edited and which store page to offer, using SetMeta flags
 * and Util's build, layout and target checks. Several properties are delegates, so two names read
 * and write the same field.
 */
package com.draritia.pppbase

import adapters.SetMetaAdapterFactory
import com.draritia.pppbase.models.Contact
import com.draritia.pppbase.models.SetMeta
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream

@JsonClass(generateAdapter = true)
class SetMetaManager(var setMeta: SetMeta, @Transient private val setManager: SetManager? = null) {
    var name: String? = null
    var changed = false
    @Transient var contacts: MutableList<Contact>? = null
    /**
     * The path is rebuilt from setMeta.id on every access, so id 42 gives "setMetas/42" in
     * internal storage, and assigning a new setMeta moves all later reads and writes.
     */
    @Json(ignore = true) private val directory: File
        get() = Util.resolveFile("setMetas/${setMeta.id}", Util.StorageLocation.Internal)
    var hasRestrictedContacts = false
    var hasStrippedContacts = false
    @Transient var userSuppliedData: UserSuppliedData? = null
        private set
    var manager: SetManager? = setManager
    @Transient private val moshi: Moshi = Moshi.Builder().add(SetMetaAdapterFactory()).build()
    var restrictedMd5: String? = null
    /**
     * These four are property-reference delegates with no storage of their own: singularSetManager
     * uses manager, restrictedMD5Entered uses restrictedMd5, restrictedSHA256Entered uses name and
     * needsUpdate uses changed.
     */
    var singularSetManager: SetManager? by this::manager
    var restrictedMD5Entered: String? by this::restrictedMd5
    var restrictedSHA256Entered: String? by this::name
    var needsUpdate: Boolean by this::changed

    /**
     * Queues an error message built from the display name and the caller's context string, tagged
     * with the set's id, and passes resetIgnored on to Util.enqueueMessage.
     */
    fun showSupportDialog(resetIgnored: Boolean, context: String) {
        Util.enqueueMessage(
            R.string.app_error,
            Util.getFormattedString(
                R.string.req_support,
                displayName, "support@vendor.example", context
            ),
            setMeta.id,
            true,
            false,
            true,
            resetIgnored
        )
    }

    fun showDeleteDialog(resetIgnored: Boolean) {
        Util.enqueueMessage(
            R.string.set_reset_confirm_header,
            Util.getFormattedString(R.string.set_reset_confirm_message, displayName),
            setMeta.id,
            false, false, true,
            resetIgnored
        )
        DataManager.getInstance().reloadData()
    }

    /**
     * Returns true without showing anything when downloadUrl is null; otherwise it shows the store
     * dialog for that URL and returns false.
     */
    fun showAppStorePrompt(): Boolean {
        val url = downloadUrl ?: return true
        Util.showPlayStoreDialog(
            R.string.get_paid_app, Util.getFormattedString(
                when (url) {
                    DownloadUrls.AGENCY -> R.string.agency_prompt_message
                    DownloadUrls.DEFAULT -> R.string.paid_prompt_message
                    else -> R.string.custom_paid_prompt_message
                }, displayName
            ), url
        )
        return false
    }

    /**
     * reset clears contacts in memory, and loadUserSuppliedData reads favorites and notes before
     * the directory is deleted. saveUserSuppliedData then recreates the directory and writes them
     * back, so contacts.data and the other files are removed while the user's favorites and notes
     * survive.
     */
    fun deleteDownloadedData() {
        Util.logDebug("[DELETE-DATA] Starting deleteDownloadedData for SetMeta ${setMeta.id} (${displayName})")
        DownloadManager.get().cancelDownloadsForSetMeta(setMeta.id)
        manager?.deleteDownloadedData()
        reset()
        loadUserSuppliedData()
        directory.deleteRecursively()
        saveUserSuppliedData()
    }

    /**
     * Only clears in-memory state; no files are touched.
     */
    fun reset() {
        contacts = null
        hasRestrictedContacts = false
        hasStrippedContacts = false
    }

    fun clearUserSuppliedData() {
        userSuppliedData = null
    }

    fun getId() = setMeta.id
    fun getPasswordInfo() = setMeta
    fun saveUserData() = saveUserSuppliedData()
    fun isOutdated() = changed
    fun isPending() = needsDownload()
    fun hasAccountMessage() = setMeta.requiresAccount
    fun getRegionName() = DataManager.get().getRegion(setMeta.region).shortName

    /**
     * The first matching case wins. A discontinued set never needs a download, even with a target
     * id. With a target id every other set does. Invisible sets are skipped outside debug builds,
     * and the rest need one when there is no manager or it is not downloaded.
     */
    fun needsDownload() = when {
        setMeta.discontinued -> false
        Util.hasTargetId() -> true
        setMeta.invisible && !Util.isDebugBuild() -> false
        manager == null || !manager!!.isDownloaded -> true
        else -> false
    }

    override fun toString() = "${getRegionName()}: ${setMeta.setName}"

    /**
     * Falls back to setName and the region's short name, so setName "North" in a region named "NW"
     * gives "North, NW".
     */
    val displayName: String
        get() = setMeta.displayName ?: "${setMeta.setName}, ${getRegionName()}"
    fun getProtocol() = displayName

    private class DownloadUrls private constructor() {
        companion object {
            const val AGENCY =
                "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider.agency"
            const val DEFAULT =
                "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider"
        }
    }

    /**
     * The first branch yields null for a target build with a custom bundle, for a tablet with a
     * sponsored set, or for a non-target phone without a custom bundle or with a sponsored set.
     * Example: a target build on a phone with no custom bundle and no sponsorship fails both null
     * branches and, not being sponsored, ends at DEFAULT.
     */
    private val downloadUrl: String?
        get() = when {
            Util.hasTargetId() && setMeta.customBundleId != null ||
                    Util.isTabletLayout() && setMeta.isSponsored ||
                    (!Util.hasTargetId() && !Util.isTabletLayout()) &&
                    (setMeta.customBundleId == null || setMeta.isSponsored) -> null
            !Util.hasTargetId() && !Util.isTabletLayout() && Util.isDebugBuild() -> null
            // The custom bundle id is appended as the bundleID query parameter.
            setMeta.customBundleId != null ->
                "https://vendor.example/customAppDownload.php?platform=android&bundleID=" +
                        setMeta.customBundleId
            setMeta.isSponsored -> DownloadUrls.AGENCY
            else -> DownloadUrls.DEFAULT
        }

    /**
     * Debug builds can always edit; other builds can edit only sets that are neither discontinued
     * nor offline.
     */
    val isEditable: Boolean
        get() = Util.isDebugBuild() || (!setMeta.discontinued && !setMeta.isOffline)

    val offlineReason: String
        get() = setMeta.offlineReason ?: "Please try again later."

    /**
     * Why a set cannot be edited: discontinued, or offline with its reason.
     */
    fun getStatusMessage(): String = when {
        // Discontinued is checked first, so a set that is both discontinued and offline reports
        // "Discontinued".
        setMeta.discontinued -> "Discontinued"
        setMeta.isOffline -> "Offline: $offlineReason"
        else -> "Available"
    }

    /**
     * A non-null json argument is parsed instead of contacts.data. A missing file gives an empty
     * list with both flags false, while other read or parse errors propagate. The flags are
     * cleared first and then set from each contact that was loaded.
     */
    fun loadContacts(json: String?) {
        hasRestrictedContacts = false
        hasStrippedContacts = false
        try {
            val contactsJson = json ?: File(directory, "contacts.data").readText()
            val contactListType = Types.newParameterizedType(List::class.java, Contact::class.java)
            val adapter: JsonAdapter<List<Contact>?> = moshi.adapter(contactListType)
            // If the adapter returns null, contacts stays null and the loop below does nothing.
            contacts = adapter.fromJson(contactsJson)?.toMutableList()
        } catch (nf: FileNotFoundException) {
            contacts = mutableListOf()
            return
        }
        contacts?.forEach {
            if (it.restricted) { hasRestrictedContacts = true }
            if (it.isStripped) { hasStrippedContacts = true }
        }
    }

    /**
     * Any failure to read or parse the file replaces the data with empty collections and writes
     * them straight away, so the next load finds a readable file.
     */
    fun loadUserSuppliedData() {
        val adapter: JsonAdapter<UserSuppliedData> = moshi.adapter(UserSuppliedData::class.java)
        try {
            userSuppliedData = adapter.fromJson(File(directory, "user_supplied_data.data").readText())
        } catch (e: Exception) {
            Util.logDebug(e.localizedMessage)
            userSuppliedData = UserSuppliedData(mutableListOf(), mutableMapOf(), mutableMapOf())
            saveUserSuppliedData()
            return
        }
        // Drop favorites whose UIDs are in neither of the set manager's node maps, once a loaded
        // tree has filled them
        userSuppliedData?.favorites?.removeAll { uid ->
            (manager?.nodesByUid?.containsKey(uid) == false) && manager?.groupNodes?.isNotEmpty() == true &&
                    (manager?.groupNodes?.containsKey(uid) == false)
        }
    }

    /**
     * Reads a Java-serialised HashMap from a path with the id padded to six digits (id 42 gives
     * "custom/000042/custom.dat"). Entries that are missing or of the wrong type become empty
     * collections, and the finally block closes the streams and writes userSuppliedData as the
     * JSON file that loadUserSuppliedData reads.
     */
    fun loadUserData() {
        val file = Util.resolveFile(
            "custom/" + setMeta.id.toString().padStart(6, '0') + "/custom.dat",
            Util.StorageLocation.Internal
        )
        val input = Util.openFileStream(file)
        @Suppress("UNCHECKED_CAST")
        if (file.exists() && input != null) {
            var oldInput: ObjectInputStream? = null
            try {
                oldInput = ObjectInputStream(input)
                // An object that is not a HashMap throws ClassCastException, but the finally block
                // still closes both streams.
                val map: Map<*, *> = oldInput.readObject() as HashMap<*, *>
                userSuppliedData = UserSuppliedData(
                    map["favorites"] as? MutableList<Int> ?: mutableListOf(),
                    map["contactNotes"] as? MutableMap<String, String> ?: mutableMapOf(),
                    map["notes"] as? MutableMap<Int, String> ?: mutableMapOf()
                )
                // Overwrites restrictedMd5 with null when the map has no string under that key.
                restrictedMd5 = map["restrictedMD5entered"] as? String
            } finally {
                oldInput?.close()
                input.close()
                saveUserSuppliedData()
            }
        }
    }

    /**
     * The directory is created even when contacts is null, and in that case no file is written.
     */
    @Throws(FileNotFoundException::class)
    fun saveContacts() {
        directory.mkdirs()
        val contactListType = Types.newParameterizedType(List::class.java, Contact::class.java)
        val adapter: JsonAdapter<List<Contact>?> = moshi.adapter(contactListType)
        contacts?.let {
            val json = adapter.toJson(it)
            File(directory, "contacts.data").writeText(json!!)
        }
    }

    /**
     * Returns false when there is no data in memory or the write throws IOException, and true once
     * the file is written; also returns its receiver, so only null reaches the Elvis branch.
     */
    fun saveUserSuppliedData(): Boolean {
        directory.mkdirs()
        val adapter: JsonAdapter<UserSuppliedData> = moshi.adapter(UserSuppliedData::class.java)
        try {
            userSuppliedData?.also {
                val json = adapter.toJson(it)
                File(directory, "user_supplied_data.data").writeText(json!!)
            } ?: return false
            return true
        } catch (e: IOException) {
            Util.logError(e.localizedMessage)
            return false
        }
    }

    /**
     * Favorites are compared in loadUserSuppliedData against the keys of the manager's node maps.
     */
    @JsonClass(generateAdapter = true)
    data class UserSuppliedData(
        val favorites: MutableList<Int>,
        val contactNotes: MutableMap<String, String>,
        val notes: MutableMap<Int, String>
    )

    companion object {
        /**
         * Builds a SetMeta from a map: "ID", "category" and "county" use hard casts, so a missing
         * or wrongly typed value throws. Missing boolean flags default to false.
         */
        fun fromOldDictionary(oldDictionary: MutableMap<*, *>) = SetMeta(
            id = oldDictionary["ID"] as Int,
            region = DataManager.get().getRegionID(oldDictionary["category"] as String)
        ).also {
            it.setName = oldDictionary["county"] as String
            it.displayName = oldDictionary["display"] as? String
            it.isOffline = oldDictionary["offline"] as? Boolean ?: false
            it.offlineReason = oldDictionary["offlineReason"] as? String?
            it.discontinued = oldDictionary["discontinued"] as? Boolean ?: false
            it.invisible = oldDictionary["invisible"] as? Boolean ?: false
            it.isSponsored = oldDictionary["agency"] as? Boolean ?: false
            it.customBundleId = oldDictionary["customBundleID"] as? String
            // An empty custom bundle id is stored as null, so downloadUrl and showAppStorePrompt
            // treat it as having no custom bundle.
            if (it.customBundleId != null && it.customBundleId!!.isEmpty()) {
                it.customBundleId = null
            }
        }
    }
}

package com.draritia.pppbase

import adapters.SetMetaAdapterFactory
import android.content.Context
import com.draritia.pppbase.models.Message
import com.draritia.pppbase.models.Region
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import okio.buffer
import okio.sink
import okio.source
import java.io.File
import java.io.FileInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.util.TreeMap

/**
 * The app's hub: the known sets (set metas with their document sets), the regions, the index's
 * messages and terms of service, the server setting and the user's choices. Its state is kept in
 * files/app.data, written by saveState and read by setup when the tabs activity starts. The tabs'
 * fragments follow the active set.
 */
class DataManager private constructor() {
    /** Base URL of the app's server API. Every request is relative to it. */
    @JvmField var useServer: String = "https://api.vendor.example/"
    /** Base URL of the web portal (account requests page). */
    @JvmField var usePortal: String = "https://portal.vendor.example/"

    /** Terms of service text and version, from the index. A null version means nothing to accept. */
    @JvmField var termsOfService: String? = null
    @JvmField var termsOfServiceVersion: String? = null
    /** The terms version the user accepted, "" when none. */
    @JvmField var acceptedTOSVersion: String = ""

    /** Shows the account panel in a targeted app. */
    @JvmField var showUserAccount: Boolean = false

    /** The index's messages, shown by showAppMessages. */
    @JvmField var messages: MutableList<Message> = ArrayList()

    /** Patient demographics reported by the formulary card; null when unknown. */
    var patientWeight: Double? = null
    var patientIsAdult: Boolean? = null

    /** Every known set, by set meta id. */
    val setMetaManagers: MutableMap<Int, SetMetaManager> = TreeMap()

    /** Every known region, by region id. */
    val regions: MutableMap<Int, Region> = TreeMap()

    /** Messages the user chose to ignore; kept in app.data until reset. */
    private val ignoredMessages: MutableSet<String> = LinkedHashSet()

    /** Messages already shown in this run; each shows once. */
    private val shownMessages: MutableSet<String> = HashSet()

    /**
     * Debug mode chosen in Settings (one of Util's build variants), kept across restarts and
     * applied through Util.setBuildVariant at start; null keeps the build's own type.
     */
    @JvmField var debugMode: Int? = null

    /** The sets' own Moshi set-up, as SetMetaManager builds it. */
    private val moshi: Moshi = Moshi.Builder().add(SetMetaAdapterFactory()).build()

    /**
     * @throws NoSuchElementException for an unknown id.
     */
    fun getSetMetaManager(id: Int): SetMetaManager =
        setMetaManagers[id] ?: throw NoSuchElementException("No set meta with id $id")

    fun getSortedRegions(): List<Region> = regions.values.sortedBy { it.sortOrder }

    /**
     * @throws NoSuchElementException for an unknown id.
     */
    fun getRegion(id: Int): Region =
        regions[id] ?: throw NoSuchElementException("No region with id $id")

    /**
     * The id of the region with this name (short or long). A name not known yet (old saved data
     * names regions only by name) gets a new region.
     */
    fun getRegionID(name: String): Int {
        regions.values.firstOrNull { it.shortName == name || it.longName == name }?.let { return it.id }
        val id = (regions.keys.maxOrNull() ?: 0) + 1
        regions[id] = Region(id, name, name, id)
        return id
    }

    /**
     * @param ignored true to ignore the message, false to let it show again.
     * @param temporary with ignored, for this run only (a message being shown); otherwise until
     * resetIgnoredMessages.
     */
    fun setMessageIgnored(message: String, ignored: Boolean, temporary: Boolean) {
        if (ignored) {
            if (temporary) shownMessages.add(message) else ignoredMessages.add(message)
        } else {
            shownMessages.remove(message)
            ignoredMessages.remove(message)
        }
    }

    fun isMessageIgnored(message: String): Boolean =
        ignoredMessages.contains(message) || shownMessages.contains(message)

    fun resetIgnoredMessages() {
        ignoredMessages.clear()
        shownMessages.clear()
    }

    /**
     * Queues the index's messages meant for this app version and the active set (or for every
     * set), each once.
     * @return true if any message was queued.
     */
    fun showAppMessages(): Boolean {
        val versionCode = Util.getPackageInfoOrEmpty().versionCode
        val setMetaId = activeSet?.documentSet?.setMeta
        var shown = false
        for (message in messages) {
            if (!message.androidMessage) continue
            if (message.minAppVersionCodeAndroid != null && versionCode < message.minAppVersionCodeAndroid) continue
            if (message.maxAppVersionCodeAndroid != null && versionCode > message.maxAppVersionCodeAndroid) continue
            if (message.targetSetMeta != null && message.targetSetMeta != setMetaId) continue
            if (Util.enqueueMessage(R.string.app_message_title, message.message, null, false, false, true, false)) {
                shown = true
            }
        }
        return shown
    }

    /**
     * Reads the active set's tree, contacts and user data from disk again, and the tabs follow.
     */
    fun reloadData() {
        val set = activeSet ?: return
        try {
            set.loadNodeTree(null)
            set.setMetaManager.loadContacts(null)
        } catch (e: Exception) {
            Util.logError(e.localizedMessage)
            return
        }
        set.setMetaManager.loadUserSuppliedData()
        setActiveSet(set, false)
    }

    /**
     * Writes the state to files/app.data.
     */
    fun saveState() {
        val activity = tabActivity ?: return
        val file = File(activity.filesDir, "app.data")
        try {
            JsonWriter.of(file.sink().buffer()).use { writer ->
                writer.indent = "  "
                writer.beginObject()
                writer.name("version").value(STATE_VERSION.toLong())
                writer.name("useServer").value(useServer)
                writer.name("usePortal").value(usePortal)
                writer.name("termsOfService").value(termsOfService)
                writer.name("termsOfServiceVersion").value(termsOfServiceVersion)
                writer.name("acceptedTOSVersion").value(acceptedTOSVersion)
                writer.name("showUserAccount").value(showUserAccount)
                writer.name("debugMode").value(debugMode)
                writer.name("activeSetMeta").value(activeSet?.documentSet?.setMeta)
                writer.name("ignoredMessages").beginArray()
                ignoredMessages.forEach { writer.value(it) }
                writer.endArray()
                writer.name("regions")
                regionListAdapter().toJson(writer, regions.values.toList())
                writer.name("setMetaManagers")
                setMetaListAdapter().toJson(writer, setMetaManagers.values.toList())
                writer.endObject()
            }
        } catch (e: Exception) {
            Util.logError("Saving app.data failed: " + e.localizedMessage)
        }
    }

    /**
     * Reads files/app.data; without it, upgrades old saved data once if there is any. Then
     * re-selects the active set.
     */
    private fun load(activity: TabsFragmentActivity) {
        val file = File(activity.filesDir, "app.data")
        val legacy = File(activity.filesDir, LEGACY_STATE_FILE)
        var activeId: Int? = null
        activeSet = null
        if (file.exists()) {
            try {
                JsonReader.of(file.source().buffer()).use { reader ->
                    val loadedRegions = ArrayList<Region>()
                    val loadedSets = ArrayList<SetMetaManager>()
                    val loadedIgnored = ArrayList<String>()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "useServer" -> useServer = reader.nextString()
                            "usePortal" -> usePortal = reader.nextString()
                            "termsOfService" -> termsOfService = reader.readJsonValue() as? String
                            "termsOfServiceVersion" -> termsOfServiceVersion = reader.readJsonValue() as? String
                            "acceptedTOSVersion" -> acceptedTOSVersion = reader.nextString()
                            "showUserAccount" -> showUserAccount = reader.nextBoolean()
                            "debugMode" -> debugMode = reader.readJsonValue().let { (it as? Number)?.toInt() }
                            "activeSetMeta" -> activeId = reader.readJsonValue().let { (it as? Number)?.toInt() }
                            "ignoredMessages" -> {
                                reader.beginArray()
                                while (reader.hasNext()) loadedIgnored.add(reader.nextString())
                                reader.endArray()
                            }
                            "regions" -> regionListAdapter().fromJson(reader)?.let { loadedRegions.addAll(it) }
                            "setMetaManagers" -> setMetaListAdapter().fromJson(reader)?.let { loadedSets.addAll(it) }
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    regions.clear()
                    loadedRegions.forEach { regions[it.id] = it }
                    setMetaManagers.clear()
                    loadedSets.forEach { setMetaManagers[it.setMeta.id] = it }
                    ignoredMessages.clear()
                    ignoredMessages.addAll(loadedIgnored)
                }
            } catch (e: Exception) {
                Util.logError("Loading app.data failed: " + e.localizedMessage)
            }
        } else {
            // A first start: nothing from the index or the user is known yet.
            setMetaManagers.clear()
            regions.clear()
            messages.clear()
            termsOfService = null
            termsOfServiceVersion = null
            debugMode = null
            resetIgnoredMessages()
            if (legacy.exists()) activeId = updateStateToCurrentVersion(activity, legacy)
        }

        Util.setBuildVariant(debugMode ?: Util.getBuildCode())

        val manager = activeId?.let { setMetaManagers[it] }?.manager
        if (manager != null && manager.isDownloaded) {
            try {
                selectSet(manager)
            } catch (e: Exception) {
                Util.logError("Loading the active set failed: " + e.localizedMessage)
            }
        }
    }

    /**
     * Upgrades the saved data of old versions: a serialized map whose "sets" list holds the old
     * index dictionaries (set meta and document set), with "activeSet" (set meta id) and
     * "acceptedTOSVersion". Each set's legacy custom.dat favorites and notes are read in too, and
     * the entries of the legacy encrypted preferences are copied into the current ones.
     * Runs only while app.data is missing, and the state is saved at its end, so it runs once.
     * @return the set meta id of the active set, if any.
     */
    private fun updateStateToCurrentVersion(activity: TabsFragmentActivity, legacy: File): Int? {
        Util.logDebug("[UPGRADE] Upgrading old saved data from " + legacy.name)
        var activeId: Int? = null
        try {
            val state = LegacyInputStream(FileInputStream(legacy)).use { it.readObject() } as Map<*, *>
            @Suppress("UNCHECKED_CAST")
            for (dict in state["sets"] as? List<MutableMap<*, *>> ?: emptyList()) {
                val setMeta = SetMetaManager.fromOldDictionary(dict)
                @Suppress("UNCHECKED_CAST")
                val documentSet = SetManager.parseDocumentSet(dict as Map<String, Any?>)
                val setMetaManager = SetMetaManager(setMeta, documentSet?.let { SetManager(it) })
                setMetaManagers[setMeta.id] = setMetaManager
                setMetaManager.loadUserData()
                // Old versions kept no nodetree.data: it is built from the downloaded toc.xml and the tree loaded.
                setMetaManager.manager?.takeIf { it.isDownloaded && !File(it.setDirectory, "nodetree.data").exists() }?.run { loadTableOfContents(); loadNodeTree(null) }
                Util.logDebug("[UPGRADE] Set meta " + setMeta.id + " with document set " + documentSet?.id)
            }
            (state["acceptedTOSVersion"] as? String)?.let { acceptedTOSVersion = it }
            activeId = state["activeSet"] as? Int
        } catch (e: Exception) {
            Util.logError("Upgrading old saved data failed: " + e.localizedMessage)
        }
        if (activity.getSharedPreferences(LEGACY_ENCRYPTED_PREFS_FILE, Context.MODE_PRIVATE).all.isNotEmpty()) {
            val migrated = EncryptedPrefsHelper.migrateLegacyPreferences(LEGACY_ENCRYPTED_PREFS_FILE)
            Util.logDebug("[UPGRADE] Legacy encrypted preferences migrated: $migrated")
        }
        saveState()
        DebugReporter.saveUpgradeLog(activity)
        return activeId
    }

    private fun regionListAdapter() =
        moshi.adapter<List<Region>>(com.squareup.moshi.Types.newParameterizedType(List::class.java, Region::class.java))

    private fun setMetaListAdapter() =
        moshi.adapter<List<SetMetaManager>>(com.squareup.moshi.Types.newParameterizedType(List::class.java, SetMetaManager::class.java))

    /**
     * Old saved data holds only maps, lists, strings, numbers and booleans; any other class is
     * refused before it is loaded.
     */
    private class LegacyInputStream(input: FileInputStream) : ObjectInputStream(input) {
        override fun resolveClass(desc: ObjectStreamClass): Class<*> {
            if (desc.name !in legacyClasses) {
                throw InvalidClassException(desc.name, "Unexpected class in old saved data")
            }
            return super.resolveClass(desc)
        }
    }

    companion object {
        private const val STATE_VERSION = 1
        private const val LEGACY_STATE_FILE = "state.dat"
        private const val LEGACY_ENCRYPTED_PREFS_FILE = "secure_prefs"
        private const val FLUTTER_ENGINE_ID = "PediSTAT flutter engine"
        private const val FLUTTER_CHANNEL = "com.draritia.pppbase/formulary"

        private val legacyClasses = setOf(
            "java.util.HashMap", "java.util.LinkedHashMap", "java.util.ArrayList",
            "java.lang.Integer", "java.lang.Number", "java.lang.String", "java.lang.Boolean",
            "java.lang.Double"
        )

        private var instance: DataManager? = null

        @JvmStatic
        val shared: DataManager
            get() = instance ?: DataManager().also { instance = it }

        @JvmStatic
        fun shared(): DataManager = shared

        @JvmStatic
        fun get(): DataManager = shared

        @JvmStatic
        fun getInstance(): DataManager = shared

        @JvmField
        var tabActivity: TabsFragmentActivity? = null

        private var chapterFragment: ChapterFragment? = null
        private var favoritesFragment: FavoritesFragment? = null
        private var contactsFragment: ContactsFragment? = null
        private var protocolListFragment: ProtocolListFragment? = null
        private var flutterBridge: FlutterChannelBridge? = null

        /** The set whose tree, contacts and user data are loaded and shown; null when none. */
        @JvmStatic
        var activeSet: SetManager? = null
            private set

        @JvmStatic
        fun getTabActivity(): TabsFragmentActivity? = tabActivity

        /**
         * @throws IllegalStateException before the tabs activity has set up the DataManager.
         */
        @JvmStatic
        fun requireTabActivity(): TabsFragmentActivity =
            tabActivity ?: throw IllegalStateException("DataManager is not set up")

        @JvmStatic
        fun requireActiveSet(): SetManager =
            activeSet ?: throw IllegalStateException("No active set")

        @JvmStatic
        fun currentSetManager(): SetManager? = activeSet

        @JvmStatic
        fun getSetManager(): SetManager? = activeSet

        val settingsFragment: ProtocolListFragment
            @JvmName("requireSettingsFragment")
            get() = protocolListFragment ?: throw IllegalStateException("DataManager is not set up")

        @JvmStatic
        fun getSettingsFragment(): ProtocolListFragment = settingsFragment

        @JvmStatic
        fun getFavoritesFragment(): FavoritesFragment =
            favoritesFragment ?: throw IllegalStateException("DataManager is not set up")

        /**
         * Called by the tabs activity with the fragments it created: keeps them, loads the saved
         * state and re-selects the active set, so the tabs show it.
         */
        @JvmStatic
        fun setup(
            activity: TabsFragmentActivity,
            chapter: ChapterFragment,
            favorites: FavoritesFragment,
            contacts: ContactsFragment,
            settings: ProtocolListFragment
        ) {
            tabActivity = activity
            chapterFragment = chapter
            favoritesFragment = favorites
            contactsFragment = contacts
            protocolListFragment = settings
            shared.load(activity)
            setActiveSet(activeSet, false)
            getFlutterMessageHandler()
        }

        /**
         * Makes a set the active one (null for none): its tree, contacts and user data are loaded
         * if they are not yet, and the Protocols, Favorites and Contacts tabs follow it.
         * @param userSelected true when the user chose the set in Settings (logged).
         */
        @JvmStatic
        fun setActiveSet(set: SetManager?, userSelected: Boolean) {
            if (userSelected) {
                Util.logDebug("[USER-SELECTION] Active set: " + set?.documentSet)
            }
            if (set != null) {
                selectSet(set)
            } else {
                activeSet = null
            }
            val activity = tabActivity ?: return
            activity.runOnUiThread {
                chapterFragment?.let {
                    it.setSetManager(set)
                    val root = set?.rootNode
                    if (root != null) it.showNode(root) else it.setListAdapter(null)
                    it.refresh()
                    it.updateHeader()
                }
                favoritesFragment?.let {
                    it.setSetManager(set)
                    if (set == null) it.setListAdapter(null)
                    it.refresh()
                    it.updateHeader()
                }
                contactsFragment?.let {
                    it.setMetaManager(set?.setMetaManager)
                    it.refreshList()
                }
            }
        }

        /**
         * Loads what is missing of the set's tree, contacts and user data, and makes it active.
         */
        private fun selectSet(set: SetManager) {
            if (set.rootNode == null) set.loadNodeTree(null)
            val setMetaManager = set.setMetaManager
            if (setMetaManager.contacts == null) setMetaManager.loadContacts(null)
            if (setMetaManager.userSuppliedData == null) setMetaManager.loadUserSuppliedData()
            activeSet = set
        }

        /**
         * Debug capture (cached responses, logs and app data in support emails) is off while the
         * active set enforces enterprise security.
         */
        @JvmStatic
        fun isDebugCaptureDisabled(): Boolean =
            activeSet?.setMetaManager?.setMeta?.enforcesEnterpriseSecurity == true

        /**
         * The channel to the formulary card's Flutter engine. The engine is made once and cached
         * under the id the card's activity opens.
         */
        @JvmStatic
        fun getFlutterMessageHandler(): FlutterChannelBridge {
            flutterBridge?.let { return it }
            val cache = FlutterEngineCache.getInstance()
            val engine = cache.get(FLUTTER_ENGINE_ID)
                ?: FlutterEngine(requireTabActivity().applicationContext).also { cache.put(FLUTTER_ENGINE_ID, it) }
            return FlutterChannelBridge(FLUTTER_CHANNEL, engine.dartExecutor).also { flutterBridge = it }
        }
    }
}

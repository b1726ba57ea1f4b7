/*
 * Holds one downloaded document set and turns its table of contents into a tree of nodes.
 * loadTableOfContents parses toc.xml and an optional serialized extracted-text map, and stores
 * contacts and the restricted hash on the set's SetMetaManager. It then builds the tree with
 * parseNodeTree and saves it as JSON in nodetree.data. loadNodeTree decodes that JSON and flattens
 * the tree into uid-keyed content and group maps, which findNode and createFragment read. The
 * flags, maps and rootNode are transient runtime state that unloadData clears unless this set is
 * DataManager's active set.
 */
package com.draritia.pppbase

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.draritia.pppbase.models.Contact
import com.draritia.pppbase.models.ContentFile
import com.draritia.pppbase.models.DocumentSet
import com.draritia.pppbase.models.IconFile
import com.draritia.pppbase.models.Node
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

@JsonClass(generateAdapter = true)
class SetManager(var documentSet: DocumentSet) {
    /**
     * Assigned by loadTableOfContents and loadNodeTree; only this class can set it.
     */
    @Transient
    var rootNode: Node? = null
        private set
    /**
     * Both flags are only ever raised to true while loading; they fall back to false only in
     * unloadData and at the start of loadNodeTree.
     */
    var isRestricted = false
    var isStripped = false
    var name: String? = null
    /**
     * These three properties delegate to name, isRestricted and isStripped, so each reads and
     * writes the same storage as its target.
     */
    var receiptAcknowledgedDate: String? by this::name
    var hasRestrictedNodes: Boolean by this::isRestricted
    var hasStrippedNodes: Boolean by this::isStripped

    /**
     * Filled by loadNodeTree with nodes that carry a file, keyed by uid; groupNodes holds the
     * rest.
     */
    @Transient
    val contentNodes: MutableMap<Int, Node> = LinkedHashMap()

    @Transient
    val groupNodes: MutableMap<Int, Node> = LinkedHashMap()

    @Transient
    val contentFiles: MutableMap<String, ContentFile> = LinkedHashMap()

    @Transient
    val iconFiles: MutableMap<String, IconFile> = LinkedHashMap()

    /**
     * Uses reflection-based Kotlin adapters; it encodes and decodes Node trees and the dictionary
     * round-trip in loadNodeTreeFromDict.
     */
    @Transient
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    @Transient
    private var pendingUid: Int? = null

    companion object {
        /**
         * The whitelist for deserializing extracted_text.dat: resolveClass in loadTableOfContents
         * throws InvalidClassException for any class name not listed here.
         */
        private val extractedTextClasses = setOf(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.lang.Integer",
            "java.lang.Number",
            "java.lang.String"
        )

        /**
         * A pk of 0 yields null. A missing or mistyped pk, ID, version, pubLevel or date entry
         * makes a cast throw, and so does an unknown pubLevel or an empty date list.
         */
        fun parseDocumentSet(oldDictionary: Map<String, Any?>): DocumentSet? {
            val pk = oldDictionary.get("pk") as Int
            if (pk == 0) return null

            val setMetaID = oldDictionary.get("ID") as Int
            val ds = DocumentSet(pk, setMetaID)
            Util.logDebug("setMetaID = $setMetaID")

            ds.majorVersion = oldDictionary.get("majorVersion") as String
            ds.minorVersion = oldDictionary.get("minorVersion") as String
            ds.revisionVersion = oldDictionary.get("revisionVersion") as String

            ds.acknowledgmentSetID = oldDictionary.get("acknowledgmentSetID") as? Int

            ds.pubLevel = DocumentSet.PubLevel.fromValue(oldDictionary.get("pubLevel") as Int)!!

            var dates: List<Map<String, Any>> = oldDictionary.get("date") as List<Map<String, Any>>
            // Only the first date entry is used; publishedDate copies it only when the level is
            // PUBLISHED and is otherwise left unset here.
            ds.qaDate = dates[0].get("date") as String
            if (ds.pubLevel == DocumentSet.PubLevel.PUBLISHED) ds.publishedDate = ds.qaDate

            ds.cumulativeFileSize = (oldDictionary["totalSize"] as? Int) ?: 0

            return ds
        }

        /**
         * Works in two passes: it first creates every protocol and group node keyed by UID, then
         * links each group's children once all nodes exist, so forward references resolve.
         */
        fun parseNodeTree(fromDict: Map<String, Any?>, extractedTexts: Map<Int, String>?): Node? {
            var root: Node? = null

            val fileLookup = LinkedHashMap<String, ContentFile>()
            // Files and icons are indexed by name; a repeated name keeps the later entry.
            for (contentDict in (fromDict["files"] as? Map<String, Map<String, Any?>>)?.entries ?: emptySet<Map.Entry<String, Map<String, Any?>>>()) {
                val file = ContentFile(contentDict.value)
                fileLookup.set(file.name, file)
            }

            val iconLookup = LinkedHashMap<String, IconFile>()
            for (iconFileDict in (fromDict["icons"] as? Map<String, Map<String, Any?>>)?.entries ?: emptySet<Map.Entry<String, Map<String, Any?>>>()) {
                val file = IconFile(iconFileDict.value)
                iconLookup.set(file.name, file)
            }

            val nodes = LinkedHashMap<Int, Node>()
            val nodeDicts = java.util.ArrayList<Map<String, Any?>>()
            // Protocols are added before groups, so if both use the same UID the group's node
            // replaces the protocol's in nodes.
            nodeDicts.addAll((fromDict["protocols"] as? Map<String, Map<String, Any?>>)?.values ?: emptySet<Map<String, Any>>())
            nodeDicts.addAll((fromDict["groups"] as? Map<String, Map<String, Any?>>)?.values ?: emptySet<Map<String, Any>>())

            for (nodeDict in nodeDicts) {
                // A single node without an integer UID aborts the whole parse with null, not just
                // that node.
                val uid: Int = nodeDict["UID"] as? Int ?: return null
                //  Create node and collection:
                val node = Node(uid)

                // long is required; a missing value makes the cast throw.
                node.longName = nodeDict["long"] as String
                node.shortName = nodeDict["short"] as? String
                node.isRoot = nodeDict["isMain"] as? Boolean ?: false
                // If several nodes are marked isMain, the last one visited becomes the root.
                if (node.isRoot) root = node

                val fileName = nodeDict["file"] as? String
                if (fileName != null) {
                    // A file name missing from the lookup leaves file null, but the node is still
                    // marked as a document.
                    node.file = fileLookup.get(fileName)
                    node.file?.extractedText = extractedTexts?.get(uid)
                    node.isDocument = true
                } else {
                    node.isGroup = true
                }

                val iconName = nodeDict["icon"] as? String
                if (iconName != null) {
                    node.icon = iconLookup.get(iconName)
                }

                node.restricted = nodeDict["restricted"] as? Boolean ?: false
                node.isStripped = nodeDict["isStripped"] as? Boolean ?: false
                node.formularyCardAdult = nodeDict["formularyCardAdult"] as? String
                node.formularyCardPediatric = nodeDict["formularyCardPediatric"] as? String

                nodes.set(uid, node)
            }

            //  Create parent/child relationships for groups:
            for (groupEntry in (fromDict["groups"] as? Map<String, Map<String, Any?>>)?.entries ?: emptySet<Map.Entry<String, Map<String, Any?>>>()) {
                val groupDict = groupEntry.value
                val uid = groupDict["UID"] as? Int ?: continue

                val node = nodes.get(uid) ?: continue
                // IDs are matched through toInt, and unknown ones are dropped; a group with no
                // list gets null children. For example, the list [3, 9] with no node 9 gives
                // children [node 3].
                val list = (groupDict["list"] as? List<Number>)?.mapNotNull { id ->
                    nodes.get(id.toInt())
                }
                node.children = list
            }
            return root
        }
    }

    /**
     * Sorts contacts ascending by sortOrder.
     */
    class ContactOrderComparator : Comparator<Contact> {
        override fun compare(lhs: Contact, rhs: Contact): Int {
            return compareValues(lhs.sortOrder, rhs.sortOrder)
        }
    }

    //  *****************************************************************************
    //region PUBLIC METHODS
    fun unloadData() {
        // Refuses to clear the active set, so the data currently on screen stays loaded.
        if (DataManager.activeSet == this) {
            Util.logDebug("Attempted to unload data from active SetManager. Ignoring.")
            return
        }

        isRestricted = false
        isStripped = false
        rootNode = null
        pendingUid = null
        contentNodes.clear()
        groupNodes.clear()
        contentFiles.clear()
        iconFiles.clear()
    }

    /**
     * Looks the uid up in either map. For a missing or stripped node it queues an error and
     * returns null: the stripped-set message if the whole set is stripped, otherwise a message
     * naming the uid.
     */
    fun createFragment(uid: Int, tag: String): Fragment? {
        val node = findNode(uid)

        if (node == null || node.isStripped) {
            if (isStripped) Util.queueMessageWithResId(
                R.string.ERROR_VIEWING_PROTOCOL_1,
                R.string.STRIPPED_SET,
                null, false, false, false, false
            )
            else {
                val msg = Util.getFormattedString(R.string.PROTOCOL_NOT_INCLUDED, uid)
                Util.enqueueMessage(R.string.ERROR_VIEWING_PROTOCOL_1, msg, null, false, false, false, false)
            }
            return null
        }
        if (node.isRestricted) {
            // A restricted node needs a successful password prompt; on failure no fragment is
            // created.
            if (!Util.promptPassword(R.string.PASSWORD_PROMPT)) return null
        }

        val args = Bundle()
        if (node.isDocument) {
            // Documents open in PdfViewFragment under the "protocol" key; groups open in
            // ChapterFragment under "group". Both get the tab tag.
            args.putInt("protocol", uid)
            val pageFragment = Fragment.instantiate(
                DataManager.tabActivity!!.applicationContext,
                PdfViewFragment::class.java.getName(),
                args
            ) as PdfViewFragment
            pageFragment.setTabTag(tag)
            return pageFragment
        } else {
            args.putInt("group", uid)
            val pageFragment = Fragment.instantiate(
                DataManager.tabActivity!!.applicationContext,
                ChapterFragment::class.java.getName(),
                args
            ) as ChapterFragment
            pageFragment.setTabTag(tag)
            return pageFragment
        }
    }

    /**
     * Looked up from DataManager on every access, not cached.
     */
    val setMetaManager: SetMetaManager
        get() = DataManager.shared.getSetMetaManager(documentSet.setMeta)
    /**
     * Compares by identity, whereas unloadData and deleteDownloadedData use ==.
     */
    fun isActive() = DataManager.activeSet === this
    fun showsAccountMessage() = documentSet.pubLevel == DocumentSet.PubLevel.QA
    /**
     * Returns the live content map; group nodes are not included.
     */
    fun getNodes() = contentNodes
    fun getSetInfo() = SetInfo()

    /** The set as the account panel names it, and the seed of its review favorites. */
    inner class SetInfo {
        val metaId: Int get() = documentSet.setMeta
        val name: String get() = setMetaManager.displayName
        // Joins major and minor with a dot, so "3" and "1" give "3.1".
        val version: String get() = documentSet.majorVersion + "." + documentSet.minorVersion
        val revision: String get() = documentSet.revisionVersion
        val seed: Int get() = documentSet.id
    }
    /**
     * Resolves to internal storage under tmp/ plus the set id, so id 42 gives tmp/42.
     */
    val tmpDirectory: File
        get() = Util.resolveFile("tmp/" + documentSet.id, Util.StorageLocation.Internal)

    @Throws(IOException::class, ClassNotFoundException::class)
    fun loadTableOfContents(): Boolean {
        val f = File(setDirectory, "toc.xml")
        if (!f.exists()) return false

        val handler = PropertyListHandler(null)
        if (!handler.parseFile(f)) return false
        val rootDict: Map<String, Any?> =
            (handler.result as? HashMap<String, Any?>) ?: return false
        val protocolDicts: Map<String, Map<String, Any?>> =
            rootDict.get("protocols") as? Map<String, Map<String, Any?>> ?: return false
        val groupDicts: Map<String, Map<String, Any?>> =
            rootDict.get("groups") as? Map<String, Map<String, Any?>> ?: return false

        //  Check for restricted content
        for (dict in protocolDicts.values) {
            val restricted = dict.get("restricted") as? Boolean
            if (restricted == true) isRestricted = true

            val stripped = dict.get("isStripped") as? Boolean
            if (stripped == true) isStripped = true
        }

        for (dict in groupDicts.values) {
            val restricted = dict.get("restricted") as? Boolean
            if (restricted == true) isRestricted = true

            val stripped = dict.get("isStripped") as? Boolean
            if (stripped == true) isStripped = true
        }

        //  Parse contacts:
        val fixedContacts: MutableList<Contact> = java.util.ArrayList()
        val contacts: Map<String, Map<String, Any?>>? =
            (rootDict.get("contacts")) as? Map<String, Map<String, Any?>>
        if (contacts != null) {
            for (contactDict in contacts.values) {
                // A contact that fails to build is logged and skipped, so the others are still
                // kept.
                try {
                    val contact = Contact(contactDict, documentSet.setMeta)
                    fixedContacts.add(contact)

                    if (contact.restricted) this.setMetaManager.hasRestrictedContacts = true
                    if (contact.isStripped) this.setMetaManager.hasStrippedContacts = true
                } catch (ex: Exception) {
                    Util.logError(ex.localizedMessage)
                }
            }
        }
        val sortedContacts: List<Contact> = fixedContacts.sortedWith(ContactOrderComparator())
        this.setMetaManager.contacts = sortedContacts.toMutableList()

        // Saved before the node tree is parsed, so the contacts persist even when this method
        // later returns false.
        this.setMetaManager.saveContacts()

        //  Parse common strings:
        documentSet.receiptAckText = rootDict.get("receiptAckText") as? String

        //  Get restricted hash value:
        val restrictedHash = rootDict.get("restrictedMD5") as? String
        this.setMetaManager.setMeta.restrictedMD5 = restrictedHash

        var extractedTexts: Map<Int, String>? = null
        // The extracted-text file is optional. If it opens, its object is read through the class
        // whitelist and cast to a uid-to-text map, and parseNodeTree attaches each text to that
        // node's file.
        val input = Util.openFileStream(File(setDirectory, "extracted_text.dat"))
        if (input != null) {
            val stream = object : ObjectInputStream(input) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    if (desc.name !in extractedTextClasses) {
                        throw InvalidClassException(desc.name, "Unexpected class in extracted text data")
                    }
                    return super.resolveClass(desc)
                }
            }
            extractedTexts = stream.use { it.readObject() as HashMap<Int, String> }
        }
        val root = SetManager.parseNodeTree(
            rootDict,
            extractedTexts
        )
        if (root == null) return false

        this.rootNode = root
        // The result of this load is whatever saveNodeTree returns.
        return saveNodeTree(this.setDirectory)
    }

    /**
     * Runs its checks in order: the set must be editable, then the app-store prompt must pass,
     * then the OS and app version minimums. Minimums arrive as doubles and are truncated; a
     * missing value counts as 0 and always passes. For example, minOSAndroid 26.0 on SDK 24 queues
     * the OS message and returns false.
     */
    fun isCompatible(setDict: Map<String, Any?>): Boolean {
        val setMinVersion = ((setDict.get("minAppVersionCodeAndroid") as? Double)?.toInt() ?: 0)
        val setMinOS = (setDict.get("minOSAndroid") as? Double)?.toInt() ?: 0
        val thisDeviceOS = android.os.Build.VERSION.SDK_INT

        if (!this.setMetaManager.isEditable) {
            Util.enqueueMessage(
                R.string.NOT_UPDATED,
                Util.getFormattedString(R.string.CHECK_STATUS, this.setMetaManager.getStatusMessage()) + " (SetManager.downloadLatestSet)",
                null, false, false, false, false
            )
            return false
        }
        if (!this.setMetaManager.showAppStorePrompt()) return false

        if (setMinOS > thisDeviceOS) {
            //  OS UPDATE REQUIRED
            Util.enqueueMessage(
                R.string.UPDATE_REQUIRED,
                Util.getFormattedString(R.string.REQUIRES_MIN_OS_UPGRADE, setMinOS),
                documentSet.setMeta,
                false, false, false, false
            )
        } else if (setMinVersion > Util.getPackageInfoOrEmpty().versionCode) {
            //  APP UPDATE REQUIRED
            Util.showPlayStoreDialog(
                R.string.UPDATE_AVAILABLE_1,
                Util.getFormattedString(R.string.UPDATE_AVAILABLE_2),
                "https://apps.example/customAppDownload.php?platform=android&bundleID=" + Util.getAppName()
            )
        } else {
            return true
        }

        return false
    }

    @Throws(FileNotFoundException::class)
    fun loadNodeTree(inputJSON: String?) {
        val json = inputJSON ?: setDirectory.resolve("nodetree.data").readText()
        this.rootNode = this.moshi.adapter(Node::class.java).fromJson(json)

        // The flags are recomputed from the tree, but the maps are only added to here; unloadData
        // is what clears them.
        isRestricted = false
        isStripped = false
        pendingUid = null

        //  Traverse the node tree and flatten the nodes into groups and contentNodes:
        val children = ArrayList<Node>()
        children.add(rootNode!!)

        // Depth-first walk using a list as a stack. Shortcut nodes are skipped entirely: they are
        // not indexed, their flags are ignored and their children are not followed.
        while (!children.isEmpty()) {
            val node = children.removeAt(children.size - 1)
            if (node.isShortcut) continue

            if (node.isRestricted) isRestricted = true
            if (node.isStripped) isStripped = true
            node.icon?.let { iconFiles[it.name] = (it) }

            val contentFile = node.file
            // A node with a file is indexed as content and its children are not walked; only group
            // nodes push their children.
            if (contentFile != null) {
                this.contentNodes[node.uid] = node
                this.contentFiles[contentFile.name] = contentFile
            } else {
                this.groupNodes[node.uid] = node
                node.children?.let { children.addAll(it) }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    fun loadNodeTreeFromDict(dict: Map<String, Any?>) {
        val type = Types.newParameterizedType(
            MutableMap::class.java,
            String::class.java,
            Any::class.java
        )
        val jsonAdapter = this.moshi.adapter<Map<String, Any?>>(type)
        this.loadNodeTree(jsonAdapter.toJson(dict))
    }

    /**
     * Writes the root as JSON to nodetree.data inside the given directory; any failure is logged
     * and reported as false.
     */
    fun saveNodeTree(to: File): Boolean {
        val adapter = this.moshi.adapter(
            Node::class.java
        )
        try {
            val json = adapter.toJson(this.rootNode)
            File(to, "nodetree.data").writeText(json!!)
            return true
        } catch (ex: Exception) {
            Util.logError(ex.localizedMessage)
        }
        return false
    }
    //endregion PUBLIC METHODS

    val displayName: String
        //region PUBLIC PROPERTIES
        get() = (documentSet.publishedDate ?: documentSet.qaDate).take(10)
    val setDirectory: File
        get() {
            // Resolves to internal storage under sets/ plus the set id; isDownloaded just checks
            // that this directory exists.
            val directoryName = "sets/" + documentSet.id
            return com.draritia.pppbase.Util.resolveFile(
                directoryName,
                com.draritia.pppbase.Util.StorageLocation.Internal
            )
        }
    val isDownloaded: Boolean
        get() = this.setDirectory.exists()
    /**
     * Same map as contentNodes, so group nodes cannot be found through it.
     */
    val nodesByUid: MutableMap<Int, Node>
        get() = contentNodes
    //endregion PUBLIC PROPERTIES

    //  *****************************************************************************
    //region OTHER METHODS
    fun findNode(uid: Int): Node? {
        // Content nodes take precedence, so a uid present in both maps resolves to its content
        // node.
        val contentNode = this.contentNodes.get(uid)
        return contentNode ?: this.groupNodes.get(uid)
    }

    /**
     * Downloads are cancelled and the tmp directory is removed even when the set is not
     * downloaded. Full cleanup follows only if the set directory exists: unload, delete, deselect
     * if active, then refresh the list and save state.
     */
    fun deleteDownloadedData() {
        Util.logDebug("deleteDownloadedData() called for SetManager ID " + documentSet.id)

        //  Cancel any downloads
        DownloadManager.sharedInstance.removeDownloadsWithSetID(documentSet.id)

        //  Delete tmp directory
        Util.logDebug("Tmp directory existed: " + this.tmpDirectory.exists() + ", deleted: " +
                tmpDirectory.deleteRecursively())

        if (!this.isDownloaded) {
            Util.logDebug("SetManager " + documentSet.id + " not downloaded, skipping main deletion")
            return
        }

        //  Unload this set so we can clean up (skipped if this is the active set)
        this.unloadData()

        //  Delete set data
        Util.logDebug(
            "Deleting directory " + this.setDirectory.absolutePath + ": existed before = "
                + this.setDirectory.exists() + ", delete success = " +
                setDirectory.deleteRecursively() + ", exists after = " + this.setDirectory.exists()
        )

        //  Unselect from current set if active
        if (DataManager.activeSet == this) DataManager.setActiveSet(null, false)

        DataManager.settingsFragment.refreshSetList()
        DataManager.shared.saveState()
    }
    //endregion OTHER METHODS
}

package com.draritia.pppbase

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.io.StreamUtils
import com.draritia.pppbase.models.BaseFile
import com.draritia.pppbase.models.Message
import com.draritia.pppbase.models.Region
import com.google.gson.JsonElement
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Keeps the app's sets in step with its server (DataManager.useServer). refreshIndex fetches the
 * index (regions, set metas with their current document set, messages, terms of service) through
 * JSONTask and marks the downloaded sets that have a newer document set as changed. Given a set
 * meta it then downloads that set's newest document set: toc.xml, then every PDF and icon it
 * names, with progress, and the documents' text for search, and makes it the set meta's manager.
 * Callbacks run on the UI thread.
 */
class DownloadManager private constructor() : ProgressCallback {

    /** A running set download; cancelling it stops its current request and the files after it. */
    private class Download(val setMetaId: Int, val documentSetId: Int) {
        @Volatile var cancelled = false
        @Volatile var call: Call? = null
        @Volatile var bytesDone = 0L
        var bytesBeforeFile = 0L
        var bytesTotal = 0L
        var label = ""
        var filesDone = 0
        var filesTotal = 0

        fun cancel() {
            cancelled = true
            call?.cancel()
        }
    }

    private val mainHandler: Handler
        get() = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /** Wraps each file's body in a ProgressResponseBody when its request carries a download. */
    private val client = OkHttpClient.Builder().addNetworkInterceptor { chain ->
        val response = chain.proceed(chain.request())
        val body = response.body
        if (chain.request().tag(Download::class.java) == null || body == null) response
        else response.newBuilder().body(ProgressResponseBody(body, chain.request().url.toString(), this)).build()
    }.build()

    /** Running downloads by document set id. */
    private val downloads = ConcurrentHashMap<Int, Download>()

    /** The current document set of each set meta in the last index, as the index gave it. */
    private val latestSets = HashMap<Int, Map<String, Any?>>()

    /** When the index was last read, 0 before the first refresh of this run. */
    @Volatile private var indexTime = 0L

    fun isIndexStale(): Boolean =
        indexTime == 0L || System.currentTimeMillis() - indexTime > INDEX_LIFETIME_MS

    /**
     * Fetches the index and applies it. With a manager, then downloads that set's newest document
     * set. The callback gets success and, after a download, the set's SetManager.
     */
    fun refreshIndex(
        manager: SetMetaManager?,
        showProgress: Boolean,
        callback: ((Boolean, SetManager?) -> Unit)?,
        activity: Activity?
    ) {
        if (showProgress) Util.showProgress(Util.getFormattedString(R.string.download_index_progress), 0, 0)
        val task = JSONTask()
        task.execute(JSONTask.GetData(INDEX_PATH, null, Callbacks.ResultCallback { result, _, error ->
            // on the task's background thread
            if (error != null || result == null) {
                fail(null, error ?: Util.getFormattedString(R.string.server_unreachable), showProgress, callback)
                return@ResultCallback
            }
            DebugReporter.cacheIndexResponse(activity ?: Util.getAppContext(), result)
            val index: JsonObject
            try {
                index = JsonParser.parseString(result).asJsonObject
            } catch (e: Exception) {
                fail(null, e.localizedMessage ?: e.toString(), showProgress, callback)
                return@ResultCallback
            }
            mainHandler.post {
                try {
                    applyIndex(index)
                } catch (e: Exception) {
                    Util.logException(e)
                    fail(null, e.localizedMessage ?: e.toString(), showProgress, callback)
                    return@post
                }
                indexTime = System.currentTimeMillis()
                val dm = DataManager.shared
                dm.saveState()
                // the refresh made for an activity asks there for terms not accepted yet
                if (activity != null && dm.termsOfServiceVersion != null && dm.termsOfServiceVersion != dm.acceptedTOSVersion) {
                    Util.showTermsOfServiceDialog({ _, _ -> dm.saveState() }, null, activity)
                }
                if (manager != null) {
                    downloadSet(manager, showProgress, callback)
                } else {
                    if (showProgress) Util.clearProgress()
                    callback?.invoke(true, null)
                }
            }
        }))
    }

    /** Cancels the download of a document set. */
    fun removeDownloadsWithSetID(documentSetId: Int) {
        downloads[documentSetId]?.cancel()
    }

    /** Cancels every download of a set meta's document sets. */
    fun cancelDownloadsForSetMeta(setMetaId: Int) {
        downloads.values.filter { it.setMetaId == setMetaId }.forEach { it.cancel() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun applyIndex(index: JsonObject) {
        val dm = DataManager.shared
        index.get("regions")?.let { regions ->
            val type = Types.newParameterizedType(List::class.java, Region::class.java)
            moshi.adapter<List<Region>>(type).fromJson(regions.toString())?.forEach { dm.regions[it.id] = it }
        }
        index.get("messages")?.let { messages ->
            val type = Types.newParameterizedType(List::class.java, Message::class.java)
            dm.messages = moshi.adapter<List<Message>>(type).fromJson(messages.toString())?.toMutableList() ?: ArrayList()
        }
        (plain(index.get("termsOfService")) as? String)?.let { dm.termsOfService = it }
        (plain(index.get("termsOfServiceVersion")) as? String)?.let { dm.termsOfServiceVersion = it }

        val setMetas = plain(index.get("setMetas")) as? List<MutableMap<String, Any?>> ?: emptyList()
        for (dict in setMetas) {
            val setMeta = SetMetaManager.fromOldDictionary(dict)
            setMeta.restrictedSHA256 = dict["restrictedSHA256"] as? String
            var metaManager = dm.setMetaManagers[setMeta.id]
            if (metaManager == null) {
                metaManager = SetMetaManager(setMeta)
                dm.setMetaManagers[setMeta.id] = metaManager
            } else {
                // the toc's password hash stays until the set's next toc.xml
                if (setMeta.restrictedMD5 == null) setMeta.restrictedMD5 = metaManager.setMeta.restrictedMD5
                metaManager.setMeta = setMeta
            }

            val setDict = dict["currentSet"] as? Map<String, Any?>
            val documentSet = setDict?.let { SetManager.parseDocumentSet(it) }
            if (setDict == null || documentSet == null) {
                latestSets.remove(setMeta.id)
                continue
            }
            latestSets[setMeta.id] = setDict
            val current = metaManager.manager
            when {
                current == null -> metaManager.manager = SetManager(documentSet)
                current.documentSet.id == documentSet.id -> metaManager.changed = false
                // a downloaded set stays until its newer document set is downloaded
                current.isDownloaded -> metaManager.changed = true
                else -> metaManager.manager = SetManager(documentSet)
            }
        }
    }

    /** Downloads the set meta's newest document set from the last index; on the UI thread. */
    private fun downloadSet(metaManager: SetMetaManager, showProgress: Boolean, callback: ((Boolean, SetManager?) -> Unit)?) {
        val setDict = latestSets[metaManager.getId()]
        val documentSet = setDict?.let { SetManager.parseDocumentSet(it) }
        if (setDict == null || documentSet == null) {
            fail(metaManager, Util.getFormattedString(R.string.download_not_available), showProgress, callback)
            return
        }
        val current = metaManager.manager
        val target = if (current != null && current.documentSet.id == documentSet.id) current else SetManager(documentSet)
        if (!target.isCompatible(setDict)) {
            if (showProgress) Util.clearProgress()
            callback?.invoke(false, null)
            return
        }

        val download = Download(metaManager.getId(), documentSet.id)
        download.label = metaManager.displayName
        downloads[documentSet.id] = download
        val wasDownloaded = target.isDownloaded
        executor.execute {
            var error: String? = null
            try {
                fetchSet(target, download, showProgress)
            } catch (e: Throwable) {
                error = e.localizedMessage ?: e.toString()
            }
            downloads.remove(documentSet.id)
            if (download.cancelled || error != null) {
                // a partly downloaded set is not kept
                if (!wasDownloaded) target.setDirectory.deleteRecursively()
            }
            mainHandler.post {
                when {
                    download.cancelled -> {
                        if (showProgress) Util.clearProgress()
                        callback?.invoke(false, null)
                    }
                    error != null -> fail(metaManager, error, showProgress, callback)
                    else -> finishDownload(metaManager, target, showProgress, callback)
                }
            }
        }
    }

    /** Background thread: toc.xml, then every file and icon it names. */
    private fun fetchSet(target: SetManager, download: Download, showProgress: Boolean) {
        val documentSet = target.documentSet
        val directory = target.setDirectory
        directory.mkdirs()
        fetchFile("sets/" + documentSet.setMeta + "/" + documentSet.id + "/toc.xml", File(directory, "toc.xml"), download)
        if (!target.loadTableOfContents()) throw IOException("toc.xml of set " + documentSet.id + " could not be read")
        target.loadNodeTree(null)

        val files: List<BaseFile> = target.contentFiles.values.toList() + target.iconFiles.values.toList()
        download.filesTotal = files.size
        download.bytesTotal = files.sumOf { it.fileSize.toLong() }
        download.bytesDone = 0 // toc.xml is not counted in bytesTotal
        for (file in files) {
            if (download.cancelled) return
            if (showProgress) showDownloadProgress(download)
            fetchFile(file.downloadURL, File(directory, file.name), download)
            download.filesDone++
        }
        if (showProgress) showDownloadProgress(download)
        if (download.cancelled) return
        if (saveExtractedText(target)) {
            // read again, so the documents carry their text for search
            target.loadTableOfContents()
            target.loadNodeTree(null)
        }
    }

    /**
     * Writes extracted_text.dat, which loadTableOfContents reads: each document's text by its
     * node's UID, taken from the downloaded PDFs with pdfbox. A PDF without text is left out.
     */
    private fun saveExtractedText(target: SetManager): Boolean {
        val texts = HashMap<Int, String>()
        try {
            PDFBoxResourceLoader.init(Util.getAppContext())
            for (node in target.contentNodes.values) {
                val file = File(target.setDirectory, node.file?.name ?: continue)
                try {
                    PDDocument.load(file).use { document ->
                        texts[node.uid] = PDFTextStripper().getText(document)
                    }
                } catch (e: IOException) {
                    Util.logError("No text from " + file.name + ": " + e.localizedMessage)
                }
            }
        } catch (e: Throwable) {
            // pdfbox without its resources: the set is kept, searchable by names only
            Util.logError("Text extraction failed: " + e)
            return false
        }
        if (texts.isEmpty()) return false
        ObjectOutputStream(FileOutputStream(File(target.setDirectory, "extracted_text.dat"))).use { it.writeObject(texts) }
        return true
    }

    private fun fetchFile(url: String, destination: File, download: Download) {
        val request = Request.Builder()
            .url(if (url.startsWith("http")) url else DataManager.shared.useServer + url)
            .tag(Download::class.java, download)
            .build()
        val call = client.newCall(request)
        download.call = call
        download.bytesBeforeFile = download.bytesDone
        call.execute().use { response ->
            if (response.code == 503) throw IOException(MaintenanceMode.buildMaintenanceMessage(null))
            if (!response.isSuccessful) throw IOException("HTTP " + response.code + " for " + request.url)
            val body = response.body ?: throw IOException("No data for " + request.url)
            destination.parentFile?.mkdirs()
            body.byteStream().use { input ->
                FileOutputStream(destination).use { output -> StreamUtils.copy(input, output) }
            }
        }
    }

    /** ProgressResponseBody reports the bytes read so far of the running download's file. */
    override fun update(url: String, contentLength: Long, bytesRead: Long, completed: Boolean) {
        val download = downloads.values.firstOrNull { it.call?.request()?.url?.toString() == url } ?: return
        download.bytesDone = download.bytesBeforeFile + bytesRead
    }

    private fun showDownloadProgress(download: Download) {
        Util.showProgress(
            Util.getFormattedString(R.string.download_set_progress, download.label, download.filesDone, download.filesTotal),
            download.bytesDone, download.bytesTotal
        )
    }

    /** UI thread: the downloaded document set replaces the set meta's older one. */
    private fun finishDownload(metaManager: SetMetaManager, target: SetManager, showProgress: Boolean, callback: ((Boolean, SetManager?) -> Unit)?) {
        val old = metaManager.manager
        metaManager.manager = target
        metaManager.changed = false
        if (old != null && old !== target) {
            val wasActive = DataManager.activeSet === old
            old.setDirectory.deleteRecursively()
            old.tmpDirectory.deleteRecursively()
            if (wasActive) DataManager.setActiveSet(target, false)
        }
        DataManager.shared.saveState()
        if (showProgress) Util.clearProgress()
        callback?.invoke(true, target)
    }

    /** Any thread: shows the error (a maintenance reply as its message) and reports failure. */
    private fun fail(metaManager: SetMetaManager?, error: String, showProgress: Boolean, callback: ((Boolean, SetManager?) -> Unit)?) {
        mainHandler.post {
            if (showProgress) Util.clearProgress()
            if (MaintenanceMode.isMaintenanceMode(error)) {
                Util.enqueueMessage(R.string.maintenance_title, MaintenanceMode.stripMaintenancePrefix(error), null, false, false, false, true)
            } else if (metaManager != null) {
                Util.enqueueMessage(R.string.download_failed_title,
                    Util.getFormattedString(R.string.download_failed, metaManager.displayName, error),
                    metaManager.getId(), true, true, false, true)
            } else {
                Util.enqueueMessage(R.string.index_failed_title, error, null, true, true, false, true)
            }
            callback?.invoke(false, null)
        }
    }

    /** Index JSON as the app's parsers read it: maps, lists, strings, booleans, Int or Double. */
    private fun plain(element: JsonElement?): Any? = when {
        element == null || element.isJsonNull -> null
        element.isJsonObject -> LinkedHashMap<String, Any?>().also { map ->
            element.asJsonObject.entrySet().forEach { map[it.key] = plain(it.value) }
        }
        element.isJsonArray -> element.asJsonArray.map { plain(it) }
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isNumber -> element.asString.let { text ->
            if (text.any { it == '.' || it == 'e' || it == 'E' }) element.asDouble
            else text.toIntOrNull() ?: element.asDouble
        }
        else -> element.asString
    }

    companion object {
        private const val INDEX_PATH = "api/index"
        /** An index older than this is refreshed again. */
        private const val INDEX_LIFETIME_MS = 60L * 60L * 1000L

        @JvmStatic
        val sharedInstance: DownloadManager by lazy { DownloadManager() }

        @JvmStatic
        fun get(): DownloadManager = sharedInstance
    }
}

package com.draritia.pppbase

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.Locale

/**
 * Handles debug logging and debug file collection/export.
 * Provides functions for capturing logs, collecting debug files, and sending debug emails.
 */
object DebugReporter {
    /**
     * Cache the index API response for debugging (skipped when debug capture is disabled)
     * Uses a fixed filename so each response overwrites the previous one
     */
    @JvmStatic
    fun cacheIndexResponse(context: Context, response: String?): Unit {
        // This check comes first so nothing is written to the cache while capture is disabled.
        if (DataManager.isDebugCaptureDisabled()) {
            return
        }

        // A null or empty response leaves any previously cached file untouched.
        if (!response.isNullOrEmpty()) {
            try {
                val logsDir = File(context.cacheDir, "logs")
                if (!logsDir.exists()) {
                    logsDir.mkdirs()
                }

                // Use consistent filename - always overwrite the previous response
                val responseFile = File(logsDir, "latest_index_response.json")

                // FileWriter truncates the existing file, so only the latest response is kept. The
                // text header means the file is not valid JSON as a whole.
                FileWriter(responseFile).use { writer ->
                    writer.write("=== Latest Index API Response ===\n")
                    writer.write("Cached: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())}\n\n")
                    writer.write(response)
                }

                Util.logDebug("Cached index response: ${responseFile.length()} bytes")
            } catch (e: java.io.IOException) {
                Util.logError("Failed to cache index response: ${e.message}")
            }
        }
    }

    /**
     * Cache the verbose API response for debugging (skipped when debug capture is disabled)
     * Uses a fixed filename so each response overwrites the previous one
     */
    @JvmStatic
    fun cacheVerboseResponse(context: Context, response: String?): Unit {
        if (DataManager.isDebugCaptureDisabled()) {
            return
        }

        if (!response.isNullOrEmpty()) {
            try {
                val logsDir = File(context.cacheDir, "logs")
                if (!logsDir.exists()) {
                    logsDir.mkdirs()
                }

                // Use consistent filename - always overwrite the previous response
                val responseFile = File(logsDir, "latest_verbose_response.json")

                FileWriter(responseFile).use { writer ->
                    writer.write("=== Latest Verbose API Response ===\n")
                    writer.write("Cached: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())}\n\n")
                    writer.write(response)
                }

                Util.logDebug("Cached verbose response: ${responseFile.length()} bytes")
            } catch (e: java.io.IOException) {
                Util.logError("Failed to cache verbose response: ${e.message}")
            }
        }
    }

    /**
     * Log the structure of the sets and setMetas directories
     */
    private fun captureDirectoryStructure(context: Context): Unit {
        if (DataManager.isDebugCaptureDisabled()) {
            return
        }

        try {
            val setsDir = File(context.filesDir, "sets")
            val metaDir = File(context.filesDir, "setMetas")

            val output = StringBuilder()
            output.appendLine("=== Directory Structure ===")
            output.appendLine("Captured: ${
                java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .format(java.util.Date())
            }")
            output.appendLine()

            output.appendLine("sets/ directory:")
            if (setsDir.exists()) {
                output.append(describeDirectory(setsDir))
            } else {
                output.appendLine("  (directory does not exist)")
            }
            output.appendLine()

            output.appendLine("setMetas/ directory:")
            if (metaDir.exists()) {
                output.append(describeDirectory(metaDir))
            } else {
                output.appendLine("  (directory does not exist)")
            }

            Util.logDebug("Directory structure:\n$output")
        } catch (e: Exception) {
            Util.logError("Failed to capture directory structure: ${e.message}")
        }
    }

    private class FileNameComparator : Comparator<File> {
        /**
         * Sorting is by raw file name with String ordering, so it is case-sensitive. listFiles
         * yields no null entries, so the !! assertions do not fire.
         */
        override fun compare(lhs: File?, rhs: File?): Int = compareValues(lhs!!.name, rhs!!.name)
    }

    // ===== Private helper functions for describing directory structure =====

    /**
     * Build a human-readable description of a directory tree
     */
    private fun describeDirectory(directory: File): String {
        val builder = StringBuilder()
        // Subdirectories sorted by name for consistent ordering
        val subdirs = directory.listFiles { file -> file.isDirectory }?.sortedWith(FileNameComparator())
            ?: return "  (could not read directory)\n"

        for (sub in subdirs) {
            builder.appendLine("  ${sub.name}/")

            val files = sub.listFiles()
            if (files == null) {
                builder.appendLine("    (could not read subdirectory)")
            } else {
                val xmlFiles = mutableListOf<String>()
                val dataFiles = mutableListOf<String>()
                val otherFilesByExt = mutableMapOf<String, Int>()

                // Only regular files count, so a subdirectory holding nothing but nested
                // directories is reported as "(empty directory)".
                files.filter { it.isFile }.forEach { file ->
                    val name = file.name
                    // The extension is lowercased so "XML" and "xml" group together. A name with
                    // no dot gives "" and shows as "(no extension)".
                    val ext = file.extension.lowercase(Locale.US)
                    when (ext) {
                        "xml" -> xmlFiles.add(name)
                        "data" -> dataFiles.add(name)
                        else -> otherFilesByExt[ext] = (otherFilesByExt[ext] ?: 0) + 1
                    }
                }

                xmlFiles.sorted().forEach { name -> builder.appendLine("    $name") }
                dataFiles.sorted().forEach { name -> builder.appendLine("    $name") }

                // toSortedMap orders the summary lines by extension with "" first. For example,
                // one README and three .png files give "1 file(s) with extension (no extension)"
                // and then "3 file(s) with extension .png".
                otherFilesByExt.toSortedMap().forEach { (ext, count) ->
                    val extDisplay = when {
                        ext.isEmpty() -> "(no extension)"
                        else -> ".$ext"
                    }
                    builder.appendLine("    $count file(s) with extension $extDisplay")
                }

                if (xmlFiles.isEmpty() && dataFiles.isEmpty() && otherFilesByExt.isEmpty()) {
                    builder.appendLine("    (empty directory)")
                }
            }
        }

        // This is checked after the loop, so an unreadable subdirectory still counts as a
        // subdirectory.
        if (subdirs.isEmpty()) {
            builder.appendLine("  (no subdirectories)")
        }

        return builder.toString()
    }

    /**
     * Capture app-specific logs and save them to cache directory as a readable text file
     */
    private fun captureAppLogs(context: Context): File? {
        val logsDir = File(context.cacheDir, "logs")
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }

        val appLogFile = File(logsDir, "app_debug_log.txt")

        return try {
            val deviceInfo = buildDeviceInfo(context)

            // Use -v time for readable timestamp format (MM-DD HH:MM:SS.mmm)
            // -t 5000 limits the dump to the most recent 5000 lines
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time", "-t", "5000"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val writer = FileWriter(appLogFile)

            // Write header
            writer.write("=== ${Util.getDebugHeaderText()} Debug Log ===\n")
            writer.write("Generated: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())}\n")
            writer.write(deviceInfo)
            writer.write("\n=== Logcat Output ===\n\n")

            var line: String?
            var lineCount = 0
            val packageName = context.packageName

            // Filter for app-specific logs to reduce size while keeping relevant context
            while (reader.readLine().also { line = it } != null) {
                val shouldInclude = when {
                    // Include all logs tagged PPP
                    line?.contains("/PPP") == true -> true
                    line?.contains(" PPP") == true -> true
                    // Include error lines that mention the app's package name
                    line?.contains(packageName) == true && (
                        line?.contains("ERROR") == true ||
                        line?.contains("FATAL") == true ||
                        line?.contains("Exception") == true ||
                        line?.contains("crash") == true
                    ) -> true
                    else -> false
                }

                if (shouldInclude) {
                    writer.write(line)
                    writer.write("\n")
                    lineCount++
                }
            }

            // Add a note if very few lines were captured
            if (lineCount < 10) {
                writer.write("\n=== NOTE: Very few logs captured ===\n")
                writer.write("This may indicate that logging is disabled in release builds.\n")
                writer.write("Check ProGuard/R8 configuration if logs are expected but missing.\n")
            }

            // The reader has already hit end of stream here, so waitFor returns once logcat exits.
            // Its exit code is ignored.
            writer.close()
            reader.close()
            process.waitFor()

            appLogFile
        } catch (e: java.io.IOException) {
            Util.logError("Failed to capture app logs: ${e.message}")
            null
        } catch (e: InterruptedException) {
            Util.logError("Failed to capture app logs: ${e.message}")
            null
        }
    }

    /**
     * Delete the cached API response files from the cache logs directory
     */
    @JvmStatic
    fun cleanupCachedDebugFiles(context: Context): Unit {
        // Only the two cached response files are removed. The logcat dumps in cacheDir/logs and
        // the upgrade log in filesDir remain. This runs whether or not debug capture is disabled.
        try {
            val logsDir = File(context.cacheDir, "logs")
            if (!logsDir.exists()) {
                return
            }

            var deletedCount = 0

            // Clean up old cached index and verbose response files
            val indexFile = File(logsDir, "latest_index_response.json")
            val verboseFile = File(logsDir, "latest_verbose_response.json")

            if (indexFile.exists()) {
                if (indexFile.delete()) {
                    deletedCount++
                    Util.logDebug("Deleted cached index response file")
                }
            }

            if (verboseFile.exists()) {
                if (verboseFile.delete()) {
                    deletedCount++
                    Util.logDebug("Deleted cached verbose response file")
                }
            }

            if (deletedCount > 0) {
                Util.logDebug("Cleaned up $deletedCount cached debug files on startup")
            }
        } catch (e: Exception) {
            Util.logError("Failed to cleanup cached debug files: ${e.message}")
        }
    }

    /**
     * Collect all relevant debug files and log data
     */
    private fun collectDebugFiles(context: Context): ArrayList<File> {
        // When debug capture is disabled the list stays empty and the email goes out without
        // attachments.
        val files = ArrayList<File>()

        // Only when debug capture is enabled: capture debug logs and app data
        if (!DataManager.isDebugCaptureDisabled()) {
            // Log the directory structure
            captureDirectoryStructure(context)

            // Capture and add app debug log (filtered for relevant logs)
            val appLog = captureAppLogs(context)
            if (appLog != null) {
                files.add(appLog)
            }

            // Capture and add full logcat dump
            val fullLogcat = captureFullLogcat(context)
            if (fullLogcat != null) {
                files.add(fullLogcat)
            }

            // Include DataManager state
            files.add(File(context.filesDir, "app.data"))

            // Add upgrade log if it exists
            val upgradeLog = findUpgradeLog(context)
            if (upgradeLog != null) {
                files.add(upgradeLog)
            }

            // Include cached API response files if they exist
            val indexResponse = findCachedIndexResponse(context)
            if (indexResponse != null) {
                files.add(indexResponse)
            }

            val verboseResponse = findCachedVerboseResponse(context)
            if (verboseResponse != null) {
                files.add(verboseResponse)
            }
        }

        return files
    }

    /**
     * Capture full logcat dump (all system logs, not just app-filtered)
     */
    private fun captureFullLogcat(context: Context): File? {
        val logsDir = File(context.cacheDir, "logs")
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }

        val fullLogcatFile = File(logsDir, "full_logcat_dump.txt")

        return try {
            val deviceInfo = buildDeviceInfo(context)

            // Use -v time for readable timestamp format (MM-DD HH:MM:SS.mmm)
            // -t 5000 limits the dump to the most recent 5000 lines
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time", "-t", "5000"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val writer = FileWriter(fullLogcatFile)

            // Write header
            writer.write("=== ${Util.getDebugHeaderText()} Full Logcat Dump ===\n")
            writer.write("Generated: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())}\n")
            writer.write(deviceInfo)
            writer.write("\n=== Full Logcat Output (All Apps) ===\n\n")

            var line: String?
            var lineCount = 0

            // Include ALL logs (no filtering)
            while (reader.readLine().also { line = it } != null) {
                writer.write(line)
                writer.write("\n")
                lineCount++
            }

            // Add summary
            writer.write("\n=== Total lines captured: $lineCount ===\n")

            writer.close()
            reader.close()
            process.waitFor()

            fullLogcatFile
        } catch (e: java.io.IOException) {
            Util.logError("Failed to capture full logcat: ${e.message}")
            null
        } catch (e: InterruptedException) {
            Util.logError("Failed to capture full logcat: ${e.message}")
            null
        }
    }

    /**
     * Build device and app information header for debug reports
     */
    private fun buildDeviceInfo(context: Context): String {
        val output = StringBuilder()

        // App version info
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            output.appendLine("App Version: ${pInfo.versionName} (${pInfo.longVersionCode})")
        } catch (e: PackageManager.NameNotFoundException) {
            output.appendLine("App Version: Unknown (${e.message})")
        }

        // Android version
        output.appendLine("Android Version: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        output.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")

        // Active protocol
        DataManager.getSetManager()?.let { setManager ->
            if (setManager.setMetaManager != null) {
                output.appendLine("Active Protocol: ${setManager.setMetaManager?.getProtocol()}")
            }
        }

        return output.toString()
    }

    /**
     * Find cached index API response file from cache directory
     * Returns the file if it exists, null otherwise
     */
    private fun findCachedIndexResponse(context: Context): File? {
        // The finder also creates the logs directory as a side effect, even when no file is found.
        val logsDir = File(context.cacheDir, "logs")
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }

        val responseFile = File(logsDir, "latest_index_response.json")
        return if (responseFile.exists()) {
            Util.logDebug("Found cached index response: ${responseFile.length()} bytes")
            responseFile
        } else {
            Util.logDebug("No cached index response available")
            null
        }
    }

    /**
     * Find cached verbose API response file from cache directory
     * Returns the file if it exists, null otherwise
     */
    private fun findCachedVerboseResponse(context: Context): File? {
        val logsDir = File(context.cacheDir, "logs")
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }

        val responseFile = File(logsDir, "latest_verbose_response.json")
        return if (responseFile.exists()) {
            Util.logDebug("Found cached verbose response: ${responseFile.length()} bytes")
            responseFile
        } else {
            Util.logDebug("No cached verbose response available")
            null
        }
    }

    /**
     * Get logs directory from internal storage
     * Creates the directory if it doesn't exist
     */
    private fun getLogsDirectory(context: Context): File {
        // This uses filesDir rather than cacheDir, so the upgrade log survives cache trimming and
        // is not touched by cleanupCachedDebugFiles.
        val logsDir = File(context.filesDir, "logs")
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }
        return logsDir
    }

    /**
     * Find the upgrade log file if it exists
     * Returns the file if it exists, null otherwise
     */
    private fun findUpgradeLog(context: Context): File? {
        val logsDir = getLogsDirectory(context)
        val upgradeLog = File(logsDir, "updateStateToCurrentVersion.log")
        return if (upgradeLog.exists()) {
            Util.logDebug("Found upgrade log: ${upgradeLog.path}")
            upgradeLog
        } else {
            Util.logDebug("No upgrade log available")
            null
        }
    }

    /**
     * Save upgrade log to file for debugging version upgrades
     */
    @JvmStatic
    fun saveUpgradeLog(context: Context): Unit {
        if (DataManager.isDebugCaptureDisabled()) {
            return
        }

        // Give logcat a moment to flush pending writes
        Thread.sleep(500)

        // Capture the app logs to copy into the upgrade log
        val logFile = captureAppLogs(context)
        // captureAppLogs returns null on IO or interrupt failure, and then no upgrade log is
        // written.
        if (logFile == null) {
            Util.logError("Failed to capture logs for upgrade log")
            return
        }

        try {
            val logsDir = getLogsDirectory(context)
            val upgradeLog = File(logsDir, "updateStateToCurrentVersion.log")

            // Delete existing log if it exists
            upgradeLog.delete()

            // Copy captured logs to upgrade log file
            logFile.copyTo(upgradeLog, true)

            Util.logDebug("Saved upgrade log: ${upgradeLog.path}")
        } catch (e: Exception) {
            Util.logError("Failed to save upgrade log: ${e.message}")
        }
    }

    /**
     * Send email with app info and logs
     * Collects debug files and creates FileProvider URIs
     * Requires context parameter to access debug files
     */
    @JvmStatic
    fun sendDebugEmail(
        context: Context,
        includeFiles: Boolean,
        subject: String?,
        contentText: String?) {

        val fileUris = ArrayList<Uri>()
        if (includeFiles) {
            for (file in collectDebugFiles(context)) {
                // The authority must match the FileProvider declared for "<package>.fileprovider",
                // and its path config must cover both cacheDir/logs and filesDir, or getUriForFile
                // throws IllegalArgumentException.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                fileUris.add(uri)
            }
        }

        val fileDescription = if (fileUris.size > 0) {
            """
                $contentText
                
                ---
                Debug files are attached and may include:
                • Filtered application logs (PPP tagged messages)
                • Full logcat dump (all system logs)
                • DataManager state
                • Recent API responses (if available)
                
                ---
                Debug info:
                ${Util.buildDebugInfo()}
                """.trimIndent()
        } else {
            """
                $contentText
                
                ---
                Debug info:
                ${Util.buildDebugInfo()}
                """.trimIndent()
        }

        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        // The rfc822 type steers the chooser toward email clients.
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "${Util.getDebugHeaderText()} $subject")
        emailIntent.putExtra(Intent.EXTRA_TEXT, fileDescription)

        // EXTRA_STREAM is set only when there are attachments.
        if (fileUris.size > 0) {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
        }

        // This grants the receiving app read access to the content URIs. Without it the
        // attachments cannot be opened.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val chooser = Intent.createChooser(emailIntent, "Send Email with Debug Files")
        // NEW_TASK is required because context may not be an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Resolution is checked on the send intent, not the chooser. If no handler is found,
        // nothing starts and only an error is logged.
        if (emailIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(chooser)
        } else {
            Util.logError("No email client found")
        }
    }
}

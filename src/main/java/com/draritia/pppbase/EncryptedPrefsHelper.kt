/*
 * Stores string values in an EncryptedSharedPreferences file protected by an AES256-GCM master
 * key, and passes strings to Google Play services Block Store. Each get, put or remove opens the
 * preferences anew through openPreferences, which deletes the file and tries once more after a
 * failed open. migrateLegacyPreferences copies entries from another encrypted file through
 * putValue. The Block Store calls return their Task for the caller to observe.
 */
package com.draritia.pppbase

import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.Task

abstract class EncryptedPrefsHelper {
    companion object {
        const val encryptedPrefsFilename = "encrypted_shared_preferences"
        /**
         * With retry false, a failing open deletes encrypted_shared_preferences and calls itself
         * with retry true. A second failure is logged and yields null. A success on the retry path
         * means the old contents were deleted, so a message is queued before the preferences are
         * returned.
         */
        private fun openPreferences(retry: Boolean): SharedPreferences? {
            return try {
                val masterKey = MasterKey.Builder(Util.getAppContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val prefs = EncryptedSharedPreferences.create(
                    Util.getAppContext(),
                    encryptedPrefsFilename,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                if (retry) {
                    Util.queueMessageWithResId(
                        R.string.encrypted_prefs_error_title,
                        R.string.encrypted_prefs_error_detail,
                        null,
                        false,
                        false,
                        false,
                        false
                    )
                }
                prefs
            } catch (exception: Exception) {
                if (!retry) {
                    Util.getAppContext().deleteSharedPreferences(encryptedPrefsFilename)
                    openPreferences(true)
                } else {
                    Util.logError(Util.getFormattedString(R.string.encrypted_prefs_failed, exception.localizedMessage))
                    null
                }
            }
        }

        /**
         * Opens oldFileName with the same key and schemes and copies each entry into the main
         * file. It returns true only if the whole loop finishes. A value that is not a String
         * makes the cast throw, and the method then returns false with earlier entries already
         * copied.
         */
        fun migrateLegacyPreferences(oldFileName: String): Boolean {
            return try {
                val masterKey = MasterKey.Builder(Util.getAppContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val prefs = EncryptedSharedPreferences.create(
                    Util.getAppContext(),
                    oldFileName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                val prefsMap = prefs.all
                for (entry in prefsMap.entries) {
                    val key = entry.key
                    val value = entry.value as String
                    putValue(key, value)
                }
                true
            } catch (exception: Exception) {
                false
            }
        }

        /**
         * Returns false only when the preferences could not be opened. apply writes
         * asynchronously, so true does not mean the change is already on disk.
         */
        fun removeValue(key: String): Boolean {
            val prefs = openPreferences(false)
            return if (prefs != null) {
                val editor = prefs.edit()
                editor.remove(key).apply()
                true
            } else {
                false
            }
        }

        /**
         * Returns null both for a missing key and when the preferences cannot be opened.
         */
        fun getValue(key: String): String? {
            val prefs = openPreferences(false)
            return prefs?.getString(key, null)
        }

        /**
         * Follows the same contract as removeValue: false only when opening fails, and the write
         * is applied asynchronously.
         */
        fun putValue(key: String, value: String): Boolean {
            val prefs = openPreferences(false)
            return if (prefs != null) {
                val editor = prefs.edit()
                editor.putString(key, value).apply()
                true
            } else {
                false
            }
        }

        /**
         * Encodes the string as UTF-8 and asks Block Store to back the bytes up to the cloud. The
         * Task completes with the Int result of the store call.
         */
        fun storeBytes(data: String): Task<Int> {
            val client = Blockstore.getClient(Util.getAppContext())
            val builder = StoreBytesData.Builder()
                .setBytes(data.toByteArray(Charsets.UTF_8))
            builder.setShouldBackupToCloud(true)
            return client.storeBytes(builder.build())
        }

        /**
         * The Task yields raw bytes, so matching storeBytes means decoding them as UTF-8.
         */
        fun retrieveBytes(): Task<ByteArray> {
            return Blockstore.getClient(Util.getAppContext()).retrieveBytes()
        }
    }
}

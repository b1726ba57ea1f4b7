/*
 * Keeps one process-wide account object in the companion, filled from the server's my-info reply
 * and emptied by clearToken, while the sign-in token lives in the encrypted preferences, so
 * isUserLoggedIn depends only on the stored token and not on whether my-info has loaded. Server
 * calls go through JSONTask with a result callback, and their error text prefers the task's error,
 * then the reply's detail field. The sign-in and acknowledgment prompts are alert dialogs on the
 * current activity whose OK stays disabled until both fields hold text. A failed sign-in posts
 * back to the main thread to prompt again, and a successful acknowledgment stamps the set and
 * saves state.
 */
package com.draritia.pppbase

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.annotation.StringRes
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The linked account: its token (kept in the encrypted preferences), the names and per-set
 * permissions the server reports, and the sign-in and acknowledgment calls made with it.
 */
class UserAccount {
    /**
     * Filled by getMyInfoFromServer and reset to null by clearState; the first and last names stay
     * null when the server sends JSON null for them.
     */
    @JvmField
    var _username: String? = null
    @JvmField
    var _firstName: String? = null
    @JvmField
    var _lastName: String? = null
    /**
     * True when my-info's appReview flag is set; a missing flag counts as false.
     */
    var appReview = false
    /**
     * Keyed by AccessStatus name, each key holding the sets granted under that status;
     * accessStatus reads it in a fixed order.
     */
    var permissions: HashMap<String?, ArrayList<PermissionObject>?> = HashMap()

    /**
     * Each status carries the string resource used to label it.
     */
    enum class AccessStatus(@StringRes val label: Int) {
        Guest(R.string.access_status_guest),
        Pending(R.string.access_status_pending),
        Verified(R.string.access_status_verified),
        QA(R.string.access_status_qa)
    }

    /**
     * One entry of my-info's permissions: the set meta it grants; the map key is its status.
     */
    class PermissionObject {
        /**
         * Compared with the set meta id in accessStatus; stays 0 when the entry has no value for
         * it.
         */
        var setMeta: Int = 0
    }

    /**
     * Replaces permissions with a new empty map rather than clearing it, so a map handed out
     * earlier keeps its entries.
     */
    fun clearState() {
        _username = null
        _firstName = null
        _lastName = null
        appReview = false
        permissions = HashMap()
    }

    companion object {
        private const val authTokenKey = "authToken"
        /**
         * The single instance that sharedAccount returns and that the companion's methods share.
         */
        private val account = UserAccount()

        @JvmStatic
        fun sharedAccount(): UserAccount = account

        @JvmStatic
        fun authTokenFromKeychain(): String? = EncryptedPrefsHelper.getValue(authTokenKey)

        @JvmStatic
        fun saveAuthTokenToKeychain(token: String): Boolean =
            EncryptedPrefsHelper.putValue(authTokenKey, token)

        /**
         * Empties the in-memory account before removing the token, and returns only whether the
         * removal succeeded.
         */
        @JvmStatic
        fun clearToken(): Boolean {
            account.clearState()
            return EncryptedPrefsHelper.removeValue(authTokenKey)
        }

        /**
         * Unlinks the account: the token leaves the encrypted preferences and Block Store, so the
         * next start does not restore it.
         */
        @JvmStatic
        fun logout(): Boolean {
            // A failed Block Store write is logged and does not stop the token from being cleared.
            try {
                EncryptedPrefsHelper.storeBytes("")
            } catch (exception: Exception) {
                Util.logError("Block Store: " + exception.localizedMessage)
            }
            return clearToken()
        }

        @JvmStatic
        fun isUserLoggedIn(): Boolean = authTokenFromKeychain() != null

        @JvmStatic
        fun isAppReview(): Boolean = account.appReview

        @JvmStatic
        fun accessStatus(metaId: Int): AccessStatus {
            // Without a stored token every set is Guest, whatever permissions are still held in
            // memory.
            if (!isUserLoggedIn()) return AccessStatus.Guest
            // The strongest grant wins when a set is listed under several statuses.
            for (status in arrayOf(AccessStatus.Verified, AccessStatus.QA, AccessStatus.Pending)) {
                // A status missing from the map is skipped. For example, with set 7 listed under
                // both Pending and QA, QA is checked first and returned; a set under no status
                // falls through to Guest.
                val list = account.permissions[status.name] ?: continue
                if (list.any { it.setMeta == metaId }) return status
            }
            return AccessStatus.Guest
        }

        @JvmStatic
        fun isUserVerified(metaId: Int): Boolean {
            // QA counts as verified as well; Pending and Guest do not.
            val status = accessStatus(metaId)
            return status == AccessStatus.Verified || status == AccessStatus.QA
        }

        /**
         * A set needs acknowledgment when it names an acknowledgment set and no receipt date has
         * been recorded; promptForAcknowledgment records that date on success.
         */
        @JvmStatic
        fun requiresAck(setManager: SetManager): Boolean =
            setManager.documentSet.acknowledgmentSetID != null && setManager.receiptAcknowledgedDate == null

        /**
         * Every POST in this class is a JSONTask run with the given body and result callback.
         */
        private fun post(path: String, body: JsonObject, callback: Callbacks.ResultCallback) {
            JSONTask().execute(JSONTask.PostData(path, null, body, callback))
        }

        /**
         * A task error wins; otherwise the reply's detail string is used, null when absent, and if
         * parsing the text as a JSON object throws, the raw text itself is returned.
         */
        private fun errorText(json: String?, error: String?): String? {
            if (error != null) return error
            return try {
                JsonParser.parseString(json).asJsonObject.get("detail")?.asString
            } catch (exception: Exception) {
                json
            }
        }

        /**
         * Dialogs must be built on the main thread, so this hands the runnable to the main looper
         * whatever thread the caller is on.
         */
        private fun runOnMainThread(runnable: Runnable) {
            Handler(Looper.getMainLooper()).post(runnable)
        }

        @JvmStatic
        fun getMyInfoFromServer(completion: Callbacks.StatusCallback?) {
            val task = JSONTask()
            task.execute(JSONTask.GetData("api/account/my-info/", null, Callbacks.ResultCallback { json, code, error ->
                if (code == 200 && json != null) {
                    try {
                        val info = JsonParser.parseString(json).asJsonObject
                        account._username = info.get("username")?.asString
                        account._firstName = info.get("firstName")?.takeIf { !it.isJsonNull }?.asString
                        account._lastName = info.get("lastName")?.takeIf { !it.isJsonNull }?.asString
                        account.appReview = info.get("appReview")?.asBoolean ?: false
                        // A missing permissions field leaves an empty map, so accessStatus answers
                        // Guest for every set.
                        account.permissions = Gson().fromJson(info.get("permissions"), PermissionMapTypeToken().type) ?: HashMap()
                        GetMyInfoResultCallback(completion).invoke(true)
                    } catch (exception: Exception) {
                        // Fields assigned before the failing one keep their new values, and
                        // failure is reported with the exception's message.
                        Util.logException(exception)
                        Callbacks.reportStatus(completion, false, exception.localizedMessage)
                    }
                } else if (code == 401 || code == 403) {
                    GetMyInfoResultCallback(completion).invoke(false)
                } else {
                    Callbacks.reportStatus(completion, false, errorText(json, error))
                }
            }))
        }

        @JvmStatic
        fun reportAccountInfo(completion: Callbacks.StatusCallback?) {
            // Only logs the cached account; it always reports success and makes no request.
            Util.logDebug("Account " + account._username + ": " + account.permissions.keys)
            Callbacks.reportStatus(completion, true, null)
        }

        @JvmStatic
        fun postDownloadSetLog(setManager: SetManager, isUpdate: Boolean, completion: ((Boolean, String?) -> Unit)?) {
            val body = JsonObject()
            body.addProperty("documentSet", setManager.documentSet.id)
            body.addProperty("setMeta", setManager.documentSet.setMeta)
            body.addProperty("update", isUpdate)
            post("api/account/download-log/", body, Callbacks.ResultCallback { json, code, error ->
                completion?.invoke(code == 200, errorText(json, error))
            })
        }

        @JvmStatic
        fun verifyCredentials(username: String, password: String, completion: (Boolean, String?) -> Unit) {
            val body = JsonObject()
            body.addProperty("username", username)
            body.addProperty("password", password)
            // Checks the credentials without storing a token; a refusal with no error text falls
            // back to the invalid-credentials message.
            post("api/account/verify/", body, Callbacks.ResultCallback { json, code, error ->
                if (code == 200) completion(true, null)
                else completion(false, errorText(json, error) ?: Util.getFormattedString(R.string.invalid_credentials))
            })
        }

        @JvmStatic
        fun acknowledge(setPK: Int, completion: (Boolean, String?) -> Unit) {
            val body = JsonObject()
            body.addProperty("documentSet", setPK)
            // The completion gets success only for a 200, and any error text either way.
            post("api/account/acknowledge/", body, Callbacks.ResultCallback { json, code, error ->
                completion(code == 200, errorText(json, error))
            })
        }

        /**
         * Tells the user why the acknowledgment of the set failed and hands false to the
         * completion; the set still needs it.
         */
        @JvmStatic
        fun reportAcknowledgmentFailure(setManager: SetManager, message: String?, completion: ((Boolean) -> Unit)?) {
            // Without a message the failure title doubles as the body text.
            Util.enqueueMessage(R.string.acknowledgment_failed, message ?: Util.getFormattedString(R.string.acknowledgment_failed), setManager.documentSet.setMeta, false, true, false, false)
            completion?.invoke(false)
        }

        /**
         * With a user name and password, signs in on the server, keeps the token and fetches the
         * account; a refused sign-in shows its message and asks again. Without them, asks first.
         */
        @JvmStatic
        fun signIn(username: String?, password: String?, cancelable: Boolean, completion: ((Boolean) -> Unit)?) {
            // A missing credential goes straight to the prompt, whose OK calls back here with both
            // fields filled.
            if (username == null || password == null) {
                promptForLogin(username, password, cancelable, completion)
                return
            }
            val body = JsonObject()
            body.addProperty("username", username)
            body.addProperty("password", password)
            post("api/account/sign-in/", body, Callbacks.ResultCallback { json, code, error ->
                var token: String? = null
                if (code == 200 && json != null) {
                    // A reply that is not JSON or has no token leaves token null and is treated
                    // like a refusal.
                    token = try {
                        JsonParser.parseString(json).asJsonObject.get("token")?.asString
                    } catch (exception: Exception) {
                        null
                    }
                }
                // A token that cannot be saved also counts as failure. On success the completion
                // gets the outcome of loading my-info, not just of the sign-in.
                if (token != null && saveAuthTokenToKeychain(token)) {
                    getMyInfoFromServer { success, _ -> completion?.invoke(success) }
                } else {
                    Util.enqueueMessage(R.string.sign_in_failed, errorText(json, error) ?: Util.getFormattedString(R.string.invalid_credentials), null, false, true, false, false)
                    // Prompts again with the user name kept and the password cleared, so a failed
                    // attempt returns to the dialog until a sign-in succeeds or, when cancelable,
                    // the user cancels.
                    runOnMainThread { promptForLogin(username, null, cancelable, completion) }
                }
            })
        }

        private fun credentialFields(activity: Activity, username: String?, password: String?): Pair<EditText, EditText> {
            val usernameText = EditText(activity)
            usernameText.setSingleLine()
            usernameText.setHint(R.string.username_hint)
            usernameText.setText(username)
            val passwordText = EditText(activity)
            passwordText.setSingleLine()
            // The password variation masks the typed text.
            passwordText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            passwordText.setHint(R.string.password_hint)
            passwordText.setText(password)
            return Pair(usernameText, passwordText)
        }

        private fun showWithRequiredFields(builder: AlertDialog.Builder, fields: Pair<EditText, EditText>): AlertDialog {
            val layout = LinearLayout(builder.context)
            layout.orientation = LinearLayout.VERTICAL
            layout.addView(fields.first)
            layout.addView(fields.second)
            val dialog = builder.setView(layout).create()
            // getButton returns the positive button only once the dialog is shown, so the watcher
            // is attached after show.
            dialog.show()
            // OK is enabled only while both fields hold text.
            RequiredFieldsWatcher(dialog.getButton(AlertDialog.BUTTON_POSITIVE)).watchFields(fields.first, fields.second)
            return dialog
        }

        @JvmStatic
        fun promptForLogin(username: String?, password: String?, cancelable: Boolean, completion: ((Boolean) -> Unit)?) {
            val activity = Util.getCurrentActivity()
            // With no activity no dialog can be shown, so the completion gets false at once.
            if (activity == null) {
                completion?.invoke(false)
                return
            }
            val fields = credentialFields(activity, username, password)
            // Back and outside taps never dismiss it; the cancelable flag only decides whether a
            // Cancel button exists, so without it OK is the only way out.
            val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.link_user_account)
                .setMessage(R.string.sign_in_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ ->
                    signIn(fields.first.text.toString(), fields.second.text.toString(), cancelable, completion)
                }
            if (cancelable) builder.setNegativeButton(R.string.cancel) { _, _ -> completion?.invoke(false) }
            showWithRequiredFields(builder, fields)
        }

        /**
         * Asks for the receipt acknowledgment of the set, showing its receipt text. Submitting
         * checks the credentials and acknowledges on the server; refusing restores the names.
         * Without a linked account the user is offered to sign in or to request verification.
         */
        @JvmStatic
        fun promptForAcknowledgment(setManager: SetManager, completion: ((Boolean) -> Unit)?) {
            val activity = Util.getCurrentActivity()
            if (activity == null) {
                completion?.invoke(false)
                return
            }
            val refuse = AcknowledgmentRefuseAction(setManager)
            // Without a token, a successful sign-in reopens this prompt on the main thread, which
            // then takes the signed-in path; Cancel refuses just like the Refuse button below.
            if (!isUserLoggedIn()) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.hint_acknowledge_receipt)
                    .setMessage(R.string.acknowledgment_sign_in_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.sign_in, DialogInterface.OnClickListener(VerificationSignInAction { success ->
                        if (success) runOnMainThread { promptForAcknowledgment(setManager, completion) }
                        else completion?.invoke(false)
                    }))
                    .setNeutralButton(R.string.request_verification, DialogInterface.OnClickListener(VerificationRequestAction))
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        refuse()
                        completion?.invoke(false)
                    }
                    .create().show()
                return
            }
            // The user name comes from the last my-info reply; the password must always be typed
            // again.
            val fields = credentialFields(activity, account._username, null)
            val done: (Boolean) -> Unit = { success ->
                if (success) {
                    // The stamp is in the device's default time zone with a US locale, so the
                    // digits stay ASCII; saveState persists it, and requiresAck then turns false.
                    setManager.receiptAcknowledgedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
                    DataManager.shared().saveState()
                }
                completion?.invoke(success)
            }
            // The submit action receives both fields, the set's id and done, and done stamps the
            // set only when it is given true.
            val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.hint_acknowledge_receipt)
                .setMessage(setManager.documentSet.receiptAckText ?: Util.getFormattedString(R.string.acknowledgment_default_text))
                .setCancelable(false)
                .setPositiveButton(R.string.acknowledge, DialogInterface.OnClickListener(AcknowledgmentSubmitAction(fields.first, fields.second, setManager.documentSet.id, setManager, done)))
                .setNegativeButton(R.string.refuse) { _, _ ->
                    refuse()
                    completion?.invoke(false)
                }
            showWithRequiredFields(builder, fields)
        }
    }
}

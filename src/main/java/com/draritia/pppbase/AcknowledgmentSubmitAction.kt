/*
 * Handles the dialog's submit button by checking the entered username and password, then
 * acknowledging the set identified by setPK. Success at both steps queues a completion message and
 * calls completionHandler with true. A failure at either step goes to
 * UserAccount.reportAcknowledgmentFailure with that step's result string, so both error paths end
 * in the same place.
 */
package com.draritia.pppbase

import android.content.DialogInterface
import android.widget.EditText

internal class AcknowledgmentSubmitAction(
    private val usernameText: EditText,
    private val passwordText: EditText,
    private val setPK: Int,
    private val setManager: SetManager,
    private val completionHandler: ((Boolean) -> Unit)?
) : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        // The field text is read once when invoke runs, so later edits to the fields do not change
        // this request.
        val username = usernameText.text.toString()
        val password =
            passwordText.text.toString()
        UserAccount.verifyCredentials(
            username,
            password
        ) { success: Boolean, result: String? ->
            if (success) {
                // Acknowledgment starts only inside the verify callback, so it never runs before
                // the credentials pass.
                UserAccount.acknowledge(
                    setPK
                ) { acknowledged: Boolean, ackResult: String? ->
                    if (acknowledged) {
                        Util.queueMessageWithResId(
                            R.string.completed,
                            R.string.blocking_changes_removed,
                            null,
                            false,
                            false,
                            false,
                            false
                        )
                        if (completionHandler != null) {
                            completionHandler(true)
                        }
                    } else {
                        UserAccount.reportAcknowledgmentFailure(
                            setManager, ackResult, completionHandler
                        )
                    }
                }
            } else {
                UserAccount.reportAcknowledgmentFailure(
                    setManager, result, completionHandler
                )
            }
        }
    }
}

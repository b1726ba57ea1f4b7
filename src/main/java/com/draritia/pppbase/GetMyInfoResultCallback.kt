/*
 * Handles the account-info fetch result: failure clears the stored token and reports status false,
 * and success reports account info to completion.
 */
package com.draritia.pppbase

internal class GetMyInfoResultCallback(private val completion: StatusCallback?) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (!success) {
            //token revoked by server
            UserAccount.clearToken()
            Callbacks.reportStatus(completion, false, "Revoked token")
        } else {
            UserAccount.reportAccountInfo(completion)
        }
    }
}

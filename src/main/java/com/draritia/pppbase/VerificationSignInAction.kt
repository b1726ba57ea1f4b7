/*
 * Dialog button action that, on the UI thread, shows the settings tab and starts sign-in. It
 * passes the sign-in success flag to verifiedCompletion when one was given.
 */
package com.draritia.pppbase

import android.content.DialogInterface

internal class VerificationSignInAction(private val verifiedCompletion: ((Boolean) -> Unit)?) :
    (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        DataManager.getTabActivity()!!.runOnUiThread(Runnable {
            Util.showSettingsTab()
            UserAccount.signIn(null, null, true) { success: Boolean ->
                if (verifiedCompletion != null) {
                    verifiedCompletion(success)
                }
            }
        })
    }
}

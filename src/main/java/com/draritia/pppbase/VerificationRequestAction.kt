/*
 * Dialog button action that, on the UI thread, switches to the settings tab and has its fragment
 * request verification.
 */
package com.draritia.pppbase

import android.content.DialogInterface

internal object VerificationRequestAction : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        DataManager.getTabActivity()!!.runOnUiThread(Runnable {
            Util.showSettingsTab()
            DataManager.getSettingsFragment().requestVerification()
        })
    }
}

/*
 * On refusal, copies the set manager's displayName back into name, then saves state.
 */
package com.draritia.pppbase

internal class AcknowledgmentRefuseAction(private val setManager: SetManager) : () -> Unit {
    override fun invoke() {
        //restore display names
        setManager.name = setManager.displayName
        DataManager.shared().saveState()
    }
}

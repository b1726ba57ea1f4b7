package com.draritia.pppbase

/**
 * Handles maintenance mode state management.
 * Maintenance mode is signalled by a message carrying the MAINTENANCE_MODE:: prefix.
 */
object MaintenanceMode {

    /**
     * Build a maintenance mode response message.
     * Uses the server-provided message or falls back to default message.
     * Returns the message prefixed with the MAINTENANCE_MODE:: marker.
     */
    @JvmStatic
    fun buildMaintenanceMessage(apiMessage: String?): String {
        val defaultMessage = Util.getFormattedString(R.string.maintenanceMessage)
        val displayMessage = apiMessage?.trim()?.takeIf { it.isNotEmpty() }
            ?: defaultMessage
        // For example, "  Back soon " becomes "MAINTENANCE_MODE::Back soon". A null or blank
        // message uses the default.
        return "MAINTENANCE_MODE::$displayMessage"
    }

    /**
     * Strip the MAINTENANCE_MODE:: prefix from an error message.
     */
    @JvmStatic
    fun stripMaintenancePrefix(error: String): String {
        return if (isMaintenanceMode(error)) {
            // Stripping happens only after the prefix check, so substring cannot go out of range.
            error.substring(18) // "MAINTENANCE_MODE::".length = 18
        } else {
            error
        }
    }

    /**
     * Check if an error message indicates maintenance mode.
     */
    @JvmStatic
    fun isMaintenanceMode(error: String?): Boolean {
        // A null error gives false. The match is case-sensitive and only at the start.
        return error?.startsWith("MAINTENANCE_MODE::") == true
    }
}

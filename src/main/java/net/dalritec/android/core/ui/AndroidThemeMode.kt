/*
 * Maps a stored theme setting to a mode that either forces light or dark or follows the system.
 */
package net.dalritec.android.core.ui

enum class AndroidThemeMode(
    val storageName: String,
    val explicitPreference: ThemePreference?,
) {
    System(storageName = "system", explicitPreference = null),
    Light(storageName = "light", explicitPreference = ThemePreference.Light),
    Dark(storageName = "dark", explicitPreference = ThemePreference.Dark);

    /**
     * Explicit modes ignore systemIsDark; System defers to it, so System with true resolves to
     * Dark.
     */
    fun resolve(systemIsDark: Boolean): ThemePreference {
        return explicitPreference ?: if (systemIsDark) ThemePreference.Dark else ThemePreference.Light
    }

    companion object {
        /**
         * Null or unrecognised strings fall back to System.
         */
        fun fromStored(value: String?): AndroidThemeMode {
            return entries.firstOrNull { mode -> mode.storageName == value } ?: System
        }
    }
}

/*
 * Names the light and dark theme choices, each with a text name and a canvas ARGB color, and turns
 * stored or sent strings back into a choice.
 */
package net.dalritec.android.core.ui

import java.util.Locale

enum class ThemePreference(
    val wireName: String,
    val canvasArgb: Int,
) {
    Light(wireName = "light", canvasArgb = 0xFFF1F7FE.toInt()),
    Dark(wireName = "dark", canvasArgb = 0xFF0B1423.toInt());

    companion object {
        val default: ThemePreference
            get() = Light

        /**
         * Input is trimmed and compared in lowercase, so " DARK " gives Dark. Null, blank or
         * unknown text falls back to Light.
         */
        fun normalize(value: String?): ThemePreference =
            when (value?.trim()?.lowercase(Locale.ROOT)) {
                Dark.wireName -> Dark
                Light.wireName -> Light
                else -> default
            }
    }
}

/*
 * Lists the UI languages with their tags and turns stored tag strings back into enum values.
 */
package net.dalritec.android.core.i18n

import java.util.Locale

enum class SupportedLocale(val languageTag: String) {
    Ru(languageTag = "ru"),
    En(languageTag = "en"),
    ;

    companion object {
        val default: SupportedLocale = Ru

        /** Unknown or missing tags fall back to the default UI language. */
        fun normalize(value: String?): SupportedLocale {
            // Trimming and lowercasing make " EN " map to En, while null or "de" gives the
            // default.
            return when (value?.trim()?.lowercase()) {
                En.languageTag -> En
                Ru.languageTag -> Ru
                else -> default
            }
        }
    }

    /**
     * The tags are bare language codes, so the resulting Locale has no region.
     */
    fun toJavaLocale(): Locale = Locale.forLanguageTag(languageTag)
}

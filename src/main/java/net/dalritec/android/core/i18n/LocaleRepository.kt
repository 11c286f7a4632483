/*
 * Exposes the locale read-only through a StateFlow, so only selectLocale can change it and
 * collectors always see the latest value.
 */
package net.dalritec.android.core.i18n

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the selected UI locale; Russian is the default. */
class LocaleRepository(initialLocale: SupportedLocale = SupportedLocale.default) {
    private val _locale = MutableStateFlow(initialLocale)
    val locale: StateFlow<SupportedLocale> = _locale.asStateFlow()

    fun selectLocale(locale: SupportedLocale) {
        // Setting a value equal to the current one emits nothing, because StateFlow skips equal
        // updates.
        _locale.value = locale
    }
}

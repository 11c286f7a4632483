package net.dalritec.android.core.ui

import android.content.res.Configuration
import android.view.ContextThemeWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import net.dalritec.android.core.i18n.SupportedLocale

/**
 * Gives the content a context and configuration in the chosen UI language, so stringResource and
 * friends follow the app's locale rather than the device's.
 */
@Composable
fun WithAppLocale(
    locale: SupportedLocale,
    content: @Composable () -> Unit,
) {
    val baseContext = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    val localizedContext = remember(baseContext, baseConfiguration, locale) {
        // A wrapper (not createConfigurationContext) keeps the activity reachable from the context.
        ContextThemeWrapper(baseContext, baseContext.theme).apply {
            applyOverrideConfiguration(Configuration(baseConfiguration).apply { setLocale(locale.toJavaLocale()) })
        }
    }
    CompositionLocalProvider(
        LocalContext provides localizedContext,
        LocalConfiguration provides localizedContext.resources.configuration,
        LocalResources provides localizedContext.resources,
        content = content,
    )
}

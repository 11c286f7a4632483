/*
 * Renders a Text under WithAppLocale with Robolectric and a plain Application. The locale lives in
 * Compose state, so assigning Ru recomposes the Text and the Russian title replaces the English
 * one.
 */
package net.dalritec.android.core.ui

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import net.dalritec.android.R
import net.dalritec.android.core.i18n.SupportedLocale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WithAppLocaleTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun stringsFollowTheChosenLanguage() {
        // Holding the locale in mutableStateOf lets the change below reach the composition without
        // calling setContent again.
        var locale by mutableStateOf(SupportedLocale.En)
        compose.setContent {
            WithAppLocale(locale) { Text(stringResource(R.string.login_title_sign_in)) }
        }
        compose.onNodeWithText("Sign in").assertExists()
        locale = SupportedLocale.Ru
        compose.onNodeWithText("Вход").assertExists()
    }
}

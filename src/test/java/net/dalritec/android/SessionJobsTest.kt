package net.dalritec.android

import androidx.compose.ui.test.onNodeWithTag
import net.dalritec.android.core.ui.ThemePreference
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    @Test
    fun launchOpensTheThemedLoginScreen() {
        compose.waitForText("Вход")
        compose.onNodeWithTag("login-identifier").assertExists()
        assertEquals(ThemePreference.Light.canvasArgb, compose.activity.window.statusBarColor)
    }
}

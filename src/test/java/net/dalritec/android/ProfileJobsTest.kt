/*
 * Drives the profile part of settings through the UI and checks each change against the profile
 * that TestGateway returns for the signed-in account. It covers display name and nickname
 * trimming, language switching, the theme with the window bar colours, and avatar checking and
 * upload. Edit field values are read from Compose semantics, and each profile lookup is a fresh
 * GET, so tests poll with waitFor until both the server and the screen show the expected value.
 */
package net.dalritec.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.json.jsonPrimitive
import net.dalritec.android.core.ui.ThemePreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/** P1-P6: the profile and settings screen against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    /**
     * Created on first use, once for each test instance.
     */
    private val me by lazy { TestGateway.createAccount("Профиль") }

    /**
     * Waits for the node to be enabled, since a click on a disabled button does nothing, and
     * scrolls first because the settings screen scrolls.
     */
    private fun click(tag: String) {
        compose.waitUntilEnabled(tag)
        compose.onNodeWithTag(tag).performScrollTo().performClick()
    }
    private fun log() = TestGateway.server.log()
    /**
     * Returns the node's editable text from its semantics, or null when the node has none.
     */
    private fun field(tag: String) =
        compose.onNodeWithTag(tag).fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text
    /**
     * Performs a new GET on each call and returns the key's content, or null when the key is
     * absent.
     */
    private fun profile(key: String) = TestGateway.call("GET", "/v1/profile", token = me.accessToken)[key]?.jsonPrimitive?.content

    private fun openSettings() {
        compose.waitForText("Вход")
        compose.signIn(me)
        compose.waitFor { compose.hasTag("conversations-more") }
        compose.onNodeWithTag("conversations-more").performClick()
        compose.onNodeWithTag("conversations-open-settings").performClick()
        // Waits until the name field shows the account's name, so the profile has loaded before a
        // test edits it.
        compose.waitFor { compose.hasTag("profile-display-name-input") && field("profile-display-name-input") == me.name }
    }

    @Test
    fun ownProfileIsShown() {
        openSettings()
        assertTrue(log().any { it.startsWith("GET /v1/profile -> 200") })
        assertTrue(compose.hasText(me.name))
        // An account without a nickname shows an empty field.
        assertEquals("", field("profile-nickname-input"))
    }

    @Test
    fun displayNameIsSavedButNeverBlank() {
        openSettings()
        compose.onNodeWithTag("profile-display-name-input").performTextReplacement("  \t ")
        // A name of whitespace only cannot be saved.
        compose.onNodeWithTag("profile-display-name-save").assertIsNotEnabled()
        // Ends are trimmed and inner runs of spaces collapse to one: "  Новое   Имя " is saved and
        // shown as "Новое Имя".
        compose.onNodeWithTag("profile-display-name-input").performTextReplacement("  Новое   Имя ")
        click("profile-display-name-save")
        compose.waitFor { profile("display_name") == "Новое Имя" }
        compose.waitFor { field("profile-display-name-input") == "Новое Имя" }
    }

    @Test
    fun nicknameIsSaved() {
        openSettings()
        // nanoTime modulo 1_000_000_000 adds up to nine digits, so runs do not collide on one
        // nickname.
        val nickname = "nick_${System.nanoTime() % 1_000_000_000}"
        // The surrounding spaces are trimmed before saving.
        compose.onNodeWithTag("profile-nickname-input").performTextReplacement(" $nickname ")
        click("profile-nickname-save")
        compose.waitFor { profile("nickname") == nickname }
        compose.waitFor { field("profile-nickname-input") == nickname }
    }

    @Test
    fun languageChangesTheStringsAndIsSavedToTheProfile() {
        openSettings()
        assertTrue(compose.hasText("Настройки"))
        // Choosing English changes the strings at once and stores "en" as the profile's locale.
        click("profile-language-en")
        compose.waitForText("Settings")
        assertFalse(compose.hasText("Настройки"))
        assertEquals("en", profile("locale"))
        click("profile-language-ru")
        compose.waitForText("Настройки")
        assertEquals("ru", profile("locale"))
    }

    /**
     * Both bars take the theme's canvas colour. Light status bar appearance, which means dark
     * icons, is expected only for the Light theme.
     */
    private fun assertBars(theme: ThemePreference) {
        val window = compose.activity.window
        assertEquals(theme.canvasArgb, window.statusBarColor)
        assertEquals(theme.canvasArgb, window.navigationBarColor)
        assertEquals(theme == ThemePreference.Light, WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun themeChangesTheWindowAndIsKeptAcrossRestart() {
        openSettings()
        assertBars(ThemePreference.Light)
        click("profile-theme-dark")
        compose.waitFor { compose.activity.window.statusBarColor == ThemePreference.Dark.canvasArgb }
        assertBars(ThemePreference.Dark)
        compose.waitFor { profile("theme") == "dark" }

        // After recreation the dark bars apply straight away, without waiting for the profile to
        // load again.
        compose.activityRule.scenario.recreate()
        assertBars(ThemePreference.Dark)
        compose.waitFor { compose.hasTag("profile-theme-system") }
        // The system is in light mode here, so "System" gives the light theme.
        click("profile-theme-system")
        compose.waitFor { compose.activity.window.statusBarColor == ThemePreference.Light.canvasArgb }
        assertBars(ThemePreference.Light)
    }

    /** Answers the photo picker the avatar button opened with [file]. */
    private fun pickAvatar(file: File) {
        click("avatar-picker-pick")
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Takes the request the picker button started from the shadow activity and answers it with
        // a file URI as the result.
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    /** The avatar draws the picture, not the initials. */
    private fun avatarShowsImage() = compose.hasTag("profile-avatar-image") &&
        compose.onNodeWithTag("profile-avatar-image", useUnmergedTree = true).onChildren().fetchSemanticsNodes()
            .none { SemanticsProperties.Text in it.config }

    @Test
    fun avatarIsCheckedUploadedAndShown() {
        // As on a device, bytes that are no image do not decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        openSettings()
        assertFalse(avatarShowsImage())
        // An SVG file is refused for its MIME type, and apply stays disabled.
        val drawing = File(compose.activity.cacheDir, "logo.svg").apply { writeText("<svg xmlns=\"http://www.w3.org/2000/svg\"/>") }
        pickAvatar(drawing)
        compose.waitForText("avatar MIME type is not allowed")
        compose.onNodeWithTag("avatar-picker-apply").assertIsNotEnabled()

        val photo = File(compose.activity.cacheDir, "me.png")
        // A real 64x64 PNG written with ImageIO decodes, unlike the SVG above.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo)
        pickAvatar(photo)
        // Only log lines written after this mark are searched, so entries from earlier steps or
        // other clients do not count.
        val mark = log().size
        click("avatar-picker-apply")
        compose.waitFor { log().drop(mark).any { it.startsWith("avatar of ${me.userId} replaced") } }
        assertTrue(log().drop(mark).any { it.startsWith("PATCH /v1/profile -> 200") })
        compose.waitFor { avatarShowsImage() }
        // The stored avatar URL points to this user's avatar path on the gateway.
        assertTrue(profile("avatar_url")!!.startsWith("/v1/profiles/${me.userId}/avatar"))
    }
}

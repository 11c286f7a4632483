/*
 * Drives the DiscoveryConsentSettings composable with load and update lambdas whose failures the
 * test changes between steps, and checks which string resource is shown for each gateway error.
 * Wrapping the screen in key(instance) means bumping a state counter rebuilds it from scratch,
 * which reloads the settings. load counts its calls and update records every identifier and value
 * it was asked to save. Together these let the test check reloads and the exact save sequence at
 * the end.
 */
package net.dalritec.android.feature.discovery

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.dalritec.android.R
import net.dalritec.android.core.model.DiscoveryConsent
import net.dalritec.android.core.model.DiscoveryIdentifier
import net.dalritec.android.core.network.GatewayError
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** How DiscoveryConsentSettings maps load and save failures to its messages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiscoveryConsentSettingsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Resolves resource strings from the running application, so the assertions never hard-code
     * text.
     */
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    private fun shows(id: Int) = compose.onNodeWithText(text(id)).assertExists()
    /**
     * Switches are found by a content description equal to their label string.
     */
    private fun switch(id: Int) = compose.onNodeWithContentDescription(text(id))

    @Test
    fun failuresShowTheMessageForTheirCode() {
        var loads = 0
        var loadFailure: Exception? = GatewayError(404, "not_found", "")
        var saveFailure: Exception? = null
        val saves = mutableListOf<Pair<DiscoveryIdentifier, Boolean>>()
        // Read during composition; changing it changes the key and drops everything the screen
        // remembered.
        var instance by mutableIntStateOf(0)
        compose.setContent {
            key(instance) {
                DiscoveryConsentSettings(
                    enabled = true,
                    load = {
                        loads++
                        loadFailure?.let { throw it }
                        DiscoveryConsent(email = false, phone = false)
                    },
                    update = { identifier, on ->
                        saves += identifier to on
                        saveFailure?.let { throw it }
                        DiscoveryConsent(email = on, phone = false)
                    },
                )
            }
        }
        // A server without the route: no switches and no retry.
        shows(R.string.discovery_consent_unavailable)
        // A 404 on load counts as unsupported: the unavailable message appears without a retry
        // button.
        compose.onNodeWithText(text(R.string.discovery_consent_retry)).assertDoesNotExist()

        loadFailure = GatewayError(500, "internal_error", "")
        // The new key forces a fresh load, now failing with 500, which shows the generic load
        // error.
        instance++
        shows(R.string.discovery_consent_load_failed)
        loadFailure = null
        // Retry calls load again, which now succeeds with both switches off.
        compose.onNodeWithText(text(R.string.discovery_consent_retry)).performClick()
        switch(R.string.discovery_consent_email).assertIsOff()

        // verification_required gives a message per identifier: phone for the phone switch, email
        // for the email switch, and the switch returns to off.
        saveFailure = GatewayError(409, "verification_required", "")
        switch(R.string.discovery_consent_phone).performClick()
        shows(R.string.discovery_consent_verify_phone)
        switch(R.string.discovery_consent_email).performClick()
        shows(R.string.discovery_consent_verify_email)
        switch(R.string.discovery_consent_email).assertIsOff()

        // conflict is not one of the special codes, so the generic save failure is shown.
        saveFailure = GatewayError(409, "conflict", "")
        switch(R.string.discovery_consent_email).performClick()
        shows(R.string.discovery_consent_save_failed)

        // Changed elsewhere: the message stays while fresh settings are loaded.
        saveFailure = GatewayError(409, "settings_changed", "")
        val loadsBefore = loads
        switch(R.string.discovery_consent_email).performClick()
        shows(R.string.discovery_consent_changed)
        // settings_changed triggers exactly one reload after the failed save.
        assertEquals(loadsBefore + 1, loads)
        switch(R.string.discovery_consent_email).assertIsOff()

        // 405 on save means the route is missing, so the unavailable message replaces the
        // switches.
        saveFailure = GatewayError(405, "method_not_allowed", "")
        switch(R.string.discovery_consent_email).performClick()
        shows(R.string.discovery_consent_unavailable)
        switch(R.string.discovery_consent_email).assertDoesNotExist()

        // A rebuild with no failures lets the save through, and the switch stays on.
        saveFailure = null
        instance++
        switch(R.string.discovery_consent_email).performClick()
        switch(R.string.discovery_consent_email).assertIsOn()
        // The first save was Phone on; the five email clicks each asked for Email on, and only the
        // last succeeded.
        assertEquals(
            listOf(DiscoveryIdentifier.Phone to true) + List(5) { DiscoveryIdentifier.Email to true },
            saves,
        )
    }
}

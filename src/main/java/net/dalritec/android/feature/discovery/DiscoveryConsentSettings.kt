/*
 * Shows a section for two discovery consent flags, email and phone, reading them through the
 * caller's load callback and changing each one through update. Loading runs in a LaunchedEffect
 * keyed by a counter, so raising the counter reruns load. Each toggle runs update in a remembered
 * coroutine scope and replaces the state with the value it returns. Load errors replace the
 * switches, while save errors show below them, and a saving flag lets only one update run at a
 * time.
 */
package net.dalritec.android.feature.discovery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import net.dalritec.android.R
import net.dalritec.android.core.model.DiscoveryConsent
import net.dalritec.android.core.model.DiscoveryIdentifier
import net.dalritec.android.core.network.GatewayError

@Composable
fun DiscoveryConsentSettings(
    enabled: Boolean,
    load: suspend () -> DiscoveryConsent,
    update: suspend (DiscoveryIdentifier, Boolean) -> DiscoveryConsent,
) {
    val scope = rememberCoroutineScope()
    var consent by remember { mutableStateOf<DiscoveryConsent?>(null) }
    // Holds a load error's message resource, and while consent is null this takes the place of the
    // loading text; failureRes holds save errors only.
    var loadFailureRes by remember { mutableStateOf<Int?>(null) }
    var failureRes by remember { mutableStateOf<Int?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Raising this value restarts the effect below, so a retry or a settings conflict gets fresh
    // data.
    var reloadKey by remember { mutableIntStateOf(0) }

    LaunchedEffect(reloadKey) {
        // Clears an earlier error so that a retry shows the loading text until load returns or
        // fails.
        loadFailureRes = null
        try {
            consent = load()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or a key change stops the load
            // without showing an error.
            throw cause
        } catch (cause: Exception) {
            // Errors that isMissingDiscoveryRoute accepts get the unavailable text, which has no
            // retry button; every other failure gets load_failed, which does.
            loadFailureRes =
                if (cause is GatewayError && cause.isMissingDiscoveryRoute()) {
                    R.string.discovery_consent_unavailable
                } else {
                    R.string.discovery_consent_load_failed
                }
        }
    }

    fun change(
        identifier: DiscoveryIdentifier,
        next: Boolean,
    ) {
        // Ignores toggles while disabled, while a save is running, or before a first load has
        // succeeded.
        if (!enabled || saving || consent == null) return
        // Set before launch, so a second tap in the same frame is refused at the guard above.
        saving = true
        failureRes = null
        scope.launch {
            try {
                consent = update(identifier, next)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: GatewayError) {
                if (cause.status == 409 && cause.code == "verification_required") {
                    failureRes =
                        if (identifier == DiscoveryIdentifier.Email) {
                            R.string.discovery_consent_verify_email
                        } else {
                            R.string.discovery_consent_verify_phone
                        }
                } else if (cause.status == 409 && cause.code == "settings_changed") {
                    failureRes = R.string.discovery_consent_changed
                    // Hides the switches and reloads; failureRes stays set, so the message shows
                    // under the loading text.
                    consent = null
                    reloadKey += 1
                } else if (cause.isMissingDiscoveryRoute()) {
                    // Unlike the conflict case, the key is not raised, so no reload runs and no
                    // retry button appears.
                    consent = null
                    loadFailureRes = R.string.discovery_consent_unavailable
                } else {
                    failureRes = R.string.discovery_consent_save_failed
                }
            } catch (cause: Exception) {
                failureRes = R.string.discovery_consent_save_failed
            } finally {
                // Runs on success, failure and cancellation alike, so the switches never stay
                // disabled.
                saving = false
            }
        }
    }

    Column(
        Modifier.fillMaxWidth().testTag("discovery-consent-settings"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(R.string.discovery_consent_title),
            style = MaterialTheme.typography.titleMedium,
        )

        // A local copy lets the delegated state smart-cast to non-null.
        val current = consent
        if (current != null) {
            Text(
                stringResource(R.string.discovery_consent_hint),
                style = MaterialTheme.typography.bodySmall,
            )
            ConsentSwitch(
                label = stringResource(R.string.discovery_consent_email),
                checked = current.email,
                enabled = enabled && !saving,
                onCheckedChange = { change(DiscoveryIdentifier.Email, it) },
            )
            ConsentSwitch(
                label = stringResource(R.string.discovery_consent_phone),
                checked = current.phone,
                enabled = enabled && !saving,
                onCheckedChange = { change(DiscoveryIdentifier.Phone, it) },
            )
        } else {
            Text(
                stringResource(loadFailureRes ?: R.string.discovery_consent_loading),
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the generic load failure gets a retry button, and pressing it raises the key to
            // rerun the effect.
            if (loadFailureRes == R.string.discovery_consent_load_failed) {
                OutlinedButton(onClick = { reloadKey += 1 }) {
                    retryButtonContent()
                }
            }
        }

        failureRes?.let {
            Text(
                stringResource(it),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
private fun ConsentSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
        )
        Switch(
            checked = checked,
            enabled = enabled,
            onCheckedChange = onCheckedChange,
            modifier =
                Modifier.semantics(mergeDescendants = false) {
                    // Gives the switch the label as its accessible name, since the text beside it
                    // is a separate node.
                    contentDescription = label
                },
        )
    }
}

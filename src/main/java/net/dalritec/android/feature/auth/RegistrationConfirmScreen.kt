/*
 * Renders the step where a newly registered user enters the emailed confirmation code. The screen
 * itself keeps only the typed code. Everything else comes in through its parameters: the
 * confirmation state supplies the email and times, the login UI state supplies the loading, error
 * and resend status, and the callbacks send the confirm, resend and back actions out to the
 * caller.
 */
package net.dalritec.android.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.core.ui.AppScaffold

/**
 * Draws the confirmation form inside AppScaffold. The code is kept locally and handed to onConfirm
 * only when the confirm button is pressed, so the caller never sees partial input.
 */
@Composable
fun RegistrationConfirmScreen(
    confirmation: RegistrationConfirmationState,
    uiState: LoginUiState,
    onConfirm: (String) -> Unit,
    onResend: () -> Unit,
    onBackToRegister: () -> Unit,
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps the typed code across configuration changes such as rotation. It
    // starts empty, so the confirm button begins disabled.
    var code by rememberSaveable { mutableStateOf("") }
    AppScaffold(
        title = stringResource(R.string.registration_confirmation_title),
        subtitle = stringResource(R.string.registration_confirmation_body, confirmation.displayEmail),
        navigationIcon = {
            IconButton(onClick = onBackToRegister) {
                RegistrationConfirmScreenSingletons.backIcon()
            }
        },
        modifier = modifier
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = stringResource(R.string.registration_confirmation_email, confirmation.displayEmail),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = stringResource(R.string.registration_confirmation_expires, confirmation.expiresAt),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // KeyboardType.Number only asks for a numeric keyboard. onValueChange accepts any
            // text, so letters or spaces can still reach the code.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text(stringResource(R.string.registration_confirmation_code_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth().testTag("registration-code")
            )
            // Shows whatever error uiState currently carries, using the shared auth error display.
            AuthErrorText(uiState.error)
            // The resend notice appears only while resendStatus equals Sent, and it disappears
            // once the caller changes that status.
            if (uiState.resendStatus == AuthResendStatus.Sent) {
                Text(
                    text = stringResource(R.string.registration_confirmation_resend_sent),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.secondary
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Enabled only when the trimmed code is non-empty and no request is loading. For
                // example, "  " keeps it disabled, while " 123" enables it and passes " 123"
                // untrimmed to onConfirm.
                Button(
                    onClick = { onConfirm(code) },
                    enabled = code.trim().isNotEmpty() && !uiState.loading,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("registration-confirm-submit")
                ) {
                    Text(stringResource(R.string.registration_confirmation_confirm))
                }
                // Enabled whenever nothing is loading. resendAvailableAt is only displayed below
                // and is not compared against the current time here.
                OutlinedButton(
                    onClick = onResend,
                    enabled = !uiState.loading,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("registration-resend")
                ) {
                    Text(stringResource(R.string.registration_confirmation_resend))
                }
            }
            // Formats resendAvailableAt into the string resource as given, without any local
            // conversion.
            Text(
                text = stringResource(R.string.registration_confirmation_resend_available, confirmation.resendAvailableAt),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

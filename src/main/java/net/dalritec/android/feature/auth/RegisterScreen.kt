/*
 * Renders the account-registration form: email, display name, password and confirmation fields, a
 * disclaimer panel, an error line and a submit button. RegisterScreen owns all form state in local
 * Compose state. The private RegistrationDisclaimerPanel only receives the acceptance flag and
 * reports changes back through a callback. Submitting passes the current field values straight to
 * onRegister. The caller's uiState supplies loading and error, which disable the button and swap
 * its label while a request runs.
 */
package net.dalritec.android.feature.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.core.ui.AppScaffold

/**
 * Arguments reach onRegister in the order email, display name, password, confirmation, acceptance
 * flag. The button is enabled only when the flag is true, so the last argument is true on every
 * call from this screen. The two passwords are not compared here; both are handed over as typed.
 */
@Composable
fun RegisterScreen(
    uiState: LoginUiState,
    onRegister: (String, String, String, String, Boolean) -> Unit,
    onBackToLogin: () -> Unit,
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps the email across configuration changes and saved-state restoration,
    // as it does for the display name and the acceptance flag.
    var registerEmail by rememberSaveable { mutableStateOf("") }
    var registerDisplayName by rememberSaveable { mutableStateOf("") }
    // Passwords are kept in plain remember so they are not written to saved instance state.
    var registerPassword by remember { mutableStateOf("") }
    var registerConfirmPassword by remember { mutableStateOf("") }
    var registerDisclaimerAccepted by rememberSaveable { mutableStateOf(false) }
    // The visibility flag uses plain remember, so after the activity is recreated both password
    // fields come back masked.
    var registerPasswordVisible by remember { mutableStateOf(false) }
    // Trimming is used only for the emptiness test; the untrimmed text is what gets submitted. For
    // example, a password of three spaces keeps the button disabled, while " abc " enables it and
    // is sent with its spaces. Including !uiState.loading means a second tap cannot fire
    // onRegister while a request is in progress.
    val canSubmit = registerEmail.trim().isNotEmpty() &&
        registerDisplayName.trim().isNotEmpty() &&
        registerPassword.trim().isNotEmpty() &&
        registerConfirmPassword.trim().isNotEmpty() &&
        registerDisclaimerAccepted &&
        !uiState.loading
    AppScaffold(
        title = stringResource(R.string.login_title_register),
        modifier = modifier,
        navigationIcon = {
            IconButton(onClick = onBackToLogin) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.common_back)
                )
            }
        },
        floatingActionButton = { AppVersionBadge() }
    ) {
        // verticalScroll lets the form scroll when it is taller than the available space, for
        // example while the keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // AuthModeRow receives Register as the current mode, onBackToLogin as its second
            // argument and an empty lambda as its third, so whatever the third slot triggers does
            // nothing on this screen.
            AuthModeRow(AuthMode.Register, onBackToLogin, {})
            // Each testTag gives a control a fixed identifier for Compose UI test lookups. The
            // email keyboard type only changes the on-screen keyboard; no address format is
            // checked here.
            OutlinedTextField(
                value = registerEmail,
                onValueChange = { registerEmail = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("register-email"),
                label = { Text(stringResource(R.string.login_register_identifier_label)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email
                ),
                singleLine = true
            )
            OutlinedTextField(
                value = registerDisplayName,
                onValueChange = { registerDisplayName = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("register-display-name"),
                label = { Text(stringResource(R.string.login_display_name_label)) },
                supportingText = { Text(stringResource(R.string.login_display_name_hint)) },
                singleLine = true
            )
            // The single registerPasswordVisible flag drives both password fields, so the toggle
            // in this field's trailing icon also unmasks the confirmation field below.
            OutlinedTextField(
                value = registerPassword,
                onValueChange = { registerPassword = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("register-password"),
                label = { Text(stringResource(R.string.login_password_label)) },
                visualTransformation = if (registerPasswordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    IconButton(
                        onClick = { registerPasswordVisible = !registerPasswordVisible },
                        modifier = Modifier.testTag("register-password-toggle")
                    ) {
                        // The icon and its description name the action a tap will perform. When
                        // the text is visible, it shows VisibilityOff with the hide-password
                        // label; when the text is masked, it shows Visibility with the
                        // show-password label.
                        Icon(
                            imageVector = if (registerPasswordVisible) {
                                Icons.Filled.VisibilityOff
                            } else {
                                Icons.Filled.Visibility
                            },
                            contentDescription = stringResource(
                                if (registerPasswordVisible) {
                                    R.string.login_hide_password
                                } else {
                                    R.string.login_show_password
                                }
                            )
                        )
                    }
                },
                singleLine = true
            )
            // This field has no toggle of its own; its masking follows the shared
            // registerPasswordVisible flag.
            OutlinedTextField(
                value = registerConfirmPassword,
                onValueChange = { registerConfirmPassword = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("register-confirm-password"),
                label = { Text(stringResource(R.string.login_confirm_password_label)) },
                visualTransformation = if (registerPasswordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                singleLine = true
            )
            RegistrationDisclaimerPanel(
                accepted = registerDisclaimerAccepted,
                onAcceptedChange = { registerDisclaimerAccepted = it }
            )
            AuthErrorText(uiState.error)
            // The lambda reads the state variables when the button is tapped, so it always submits
            // the latest text rather than the values from an earlier composition.
            Button(
                onClick = {
                    onRegister(
                        registerEmail,
                        registerDisplayName,
                        registerPassword,
                        registerConfirmPassword,
                        registerDisclaimerAccepted
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("register-submit"),
                enabled = canSubmit
            ) {
                // While uiState.loading is true, the label shows the wait text, and canSubmit is
                // false, so the button is disabled at the same time.
                Text(
                    text = if (uiState.loading) {
                        stringResource(R.string.login_action_wait)
                    } else {
                        stringResource(R.string.login_action_create_account)
                    }
                )
            }
        }
    }
}

/**
 * Draws the disclaimer as a bordered surface holding a title, the body paragraphs, a version line
 * and an acceptance checkbox. It holds no state of its own. The checked value comes from the
 * caller, and every change is reported through onAcceptedChange, so RegisterScreen decides what is
 * stored.
 */
@Composable
private fun RegistrationDisclaimerPanel(
    accepted: Boolean,
    onAcceptedChange: (Boolean) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = stringResource(R.string.login_registration_disclaimer_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            // Each entry of the string array becomes its own Text, in array order. An empty array
            // leaves only the title, the version line and the checkbox.
            stringArrayResource(R.array.login_registration_disclaimer_body).forEach { paragraph ->
                Text(
                    text = paragraph,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The version tag is a literal formatted into the string resource as its argument, so
            // changing the tag means editing this call, not the resource files.
            Text(
                text = stringResource(
                    R.string.login_registration_disclaimer_version,
                    "registration-liability-rf-2026-05-04-v1"
                ),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only the Checkbox is bound to onAcceptedChange. The Text beside it has no click
                // handler, so tapping the label does not change the acceptance.
                Checkbox(
                    checked = accepted,
                    onCheckedChange = onAcceptedChange,
                    modifier = Modifier.testTag("register-disclaimer-accepted")
                )
                Text(
                    text = stringResource(R.string.login_registration_disclaimer_accept),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/*
 * Renders the sign-in form and the auth pieces it shares. LoginScreen keeps the typed identifier,
 * the password and a visibility flag as local Compose state. It reads loading and error from the
 * caller's LoginUiState and passes the raw identifier and password to onLogin. uiState is never
 * written here: loading disables controls, and the error shows as text and may refocus the
 * password field. AuthModeRow draws the sign-in/create-account switch, and AuthErrorText shows an
 * AuthError as an announced message through the mapping in toStringResource.
 */
package net.dalritec.android.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.core.ui.AppScaffold

@Composable
fun LoginScreen(
    uiState: LoginUiState,
    onLogin: (identifier: String, password: String) -> Unit,
    onRegisterClick: () -> Unit,
    modifier: Modifier = Modifier,
    onRecoverAccess: (() -> Unit)? = null,
) {
    // The identifier uses rememberSaveable, so it survives configuration changes and state
    // restoration. The password and visibility flag use plain remember, so they come back empty
    // and masked when the screen is recreated.
    var identifier by rememberSaveable { androidx.compose.runtime.mutableStateOf("") }
    var password by remember { androidx.compose.runtime.mutableStateOf("") }
    var showPassword by remember { androidx.compose.runtime.mutableStateOf(false) }
    // Trimming applies only to this check. A password of only spaces keeps submit disabled, but
    // onLogin still receives the untrimmed text, so " bob " is passed exactly as typed. Loading
    // also blocks submission while a request is in flight.
    val canSubmit = identifier.trim().isNotEmpty() &&
        password.trim().isNotEmpty() &&
        !uiState.loading
    val passwordFocus = remember { FocusRequester() }

    // Keyed on the error value, so the block runs on first composition and afterwards only when
    // uiState.error changes by equality. If the error stays Unauthorized across new states, the
    // block does not run again.
    LaunchedEffect(uiState.error) {
        // The non-empty check skips unmasking and refocusing when the password field is empty, for
        // example after recreation has cleared it.
        if (uiState.error == AuthError.Unauthorized && password.isNotEmpty()) {
            // After a rejected sign-in, mask the password again and move focus
            // back to the password field.
            showPassword = false
            passwordFocus.requestFocus()
        }
    }

    AppScaffold(
        title = stringResource(id = R.string.login_title_sign_in),
        modifier = modifier,
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // This screen is always in login mode, so the sign-in half does nothing and only
                // the create-account half acts, through onRegisterClick.
                AuthModeRow(
                    selectedMode = AuthMode.Login,
                    onLoginClick = {},
                    onRegisterClick = onRegisterClick,
                )
                // The email keyboard's Next action moves focus to the password field through the
                // shared passwordFocus requester.
                OutlinedTextField(
                    value = identifier,
                    onValueChange = { identifier = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login-identifier"),
                    label = { Text(text = stringResource(id = R.string.login_identifier_label)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                    singleLine = true,
                )
                // Attaches passwordFocus, which both the identifier's Next action and the error
                // effect use to focus this field. The trailing button flips showPassword, which
                // switches between the masked and plain transformation.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(passwordFocus)
                        .testTag("login-password"),
                    label = { Text(text = stringResource(id = R.string.login_password_label)) },
                    trailingIcon = {
                        IconButton(
                            onClick = { showPassword = !showPassword },
                            modifier = Modifier.testTag("login-password-toggle"),
                        ) {
                            // The icon and its description name what a tap will do: VisibilityOff
                            // with the hide label while the text shows, and Visibility with the
                            // show label while it is masked.
                            Icon(
                                imageVector = if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = stringResource(
                                    if (showPassword) R.string.login_hide_password else R.string.login_show_password,
                                ),
                            )
                        }
                    },
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (canSubmit) {
                                // The Done key repeats the canSubmit check, because the button's
                                // enabled flag does not govern the keyboard action.
                                onLogin(identifier, password)
                            }
                        },
                    ),
                    singleLine = true,
                )
                // Sits between the password field and submit button, and emits nothing when
                // uiState.error is null.
                AuthErrorText(error = uiState.error)
                // Disabled through canSubmit, so it cannot be pressed while loading, and its label
                // switches to the wait text. heightIn keeps the touch target at least 48dp tall.
                Button(
                    onClick = { onLogin(identifier, password) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("login-submit"),
                    enabled = canSubmit,
                ) {
                    Text(
                        text = stringResource(
                            id = if (uiState.loading) R.string.login_action_wait else R.string.login_action_sign_in,
                        ),
                    )
                }
                // The recovery button appears only when a callback is supplied, and it is disabled
                // while loading.
                if (onRecoverAccess != null) {
                    TextButton(
                        onClick = onRecoverAccess,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("login-recover-access"),
                        enabled = !uiState.loading,
                    ) {
                        Text(text = stringResource(id = R.string.login_recover_access))
                    }
                }
            }
        },
    )
}

/**
 * Shows two buttons, each with weight 1f, so they split the row's width equally. The selected mode
 * gets the filled Button and the other the outlined one. Both branches put the login-register-mode
 * tag on the create-account button, so tests can find it in either mode.
 */
@Composable
fun AuthModeRow(
    selectedMode: AuthMode,
    onLoginClick: () -> Unit,
    onRegisterClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (selectedMode == AuthMode.Login) {
            Button(onClick = onLoginClick, modifier = Modifier.weight(1f)) {
                Text(text = stringResource(id = R.string.login_action_sign_in))
            }
            OutlinedButton(
                onClick = onRegisterClick,
                modifier = Modifier
                    .weight(1f)
                    .testTag("login-register-mode"),
            ) {
                Text(text = stringResource(id = R.string.login_action_create_account))
            }
        } else {
            OutlinedButton(onClick = onLoginClick, modifier = Modifier.weight(1f)) {
                Text(text = stringResource(id = R.string.login_action_sign_in))
            }
            Button(
                onClick = onRegisterClick,
                modifier = Modifier
                    .weight(1f)
                    .testTag("login-register-mode"),
            ) {
                Text(text = stringResource(id = R.string.login_action_create_account))
            }
        }
    }
}

/**
 * Shows nothing for a null error. Otherwise it resolves the message through toStringResource and
 * marks the text as a polite live region with error semantics, so accessibility services announce
 * a new message without interrupting and report it as an error.
 */
@Composable
fun AuthErrorText(error: AuthError?) {
    if (error == null) return
    val message = stringResource(id = error.toStringResource())
    Text(
        text = message,
        modifier = Modifier
            .padding(top = 2.dp)
            .semantics {
                liveRegion = LiveRegionMode.Polite
                this.error(message)
            },
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Maps each AuthError to its message string. The when expression has no else branch, so it must
 * cover every case, and any new AuthError value needs a mapping here before the code compiles.
 */
fun AuthError.toStringResource(): Int = when (this) {
    AuthError.IdentifierPasswordRequired -> R.string.login_error_identifier_password_required
    AuthError.DisplayNameRequired -> R.string.login_error_display_name_required
    AuthError.DisplayNameInvalid -> R.string.login_error_display_name_invalid
    AuthError.PasswordMismatch -> R.string.login_error_password_mismatch
    AuthError.DisclaimerRequired -> R.string.login_error_disclaimer_required
    AuthError.PhoneRegistrationUnavailable -> R.string.login_error_phone_registration_unavailable
    AuthError.ConfirmationCodeRequired -> R.string.login_error_confirmation_code_required
    AuthError.InvalidConfirmationCode -> R.string.login_error_invalid_confirmation_code
    AuthError.ConfirmationExpired -> R.string.login_error_confirmation_expired
    AuthError.ConfirmationRateLimited -> R.string.login_error_confirmation_rate_limited
    AuthError.RegistrationNotFound -> R.string.login_error_registration_not_found
    AuthError.RegistrationDeliveryUnavailable -> R.string.login_error_registration_delivery_unavailable
    AuthError.AlreadyConfirmed -> R.string.login_error_already_confirmed
    AuthError.IdentifierTaken -> R.string.login_error_identifier_taken
    AuthError.InvalidRequest -> R.string.login_error_invalid_request
    AuthError.Unauthorized -> R.string.login_error_unauthorized
    AuthError.RequestFailed -> R.string.login_error_request_failed
    AuthError.Unexpected -> R.string.login_error_unexpected
}

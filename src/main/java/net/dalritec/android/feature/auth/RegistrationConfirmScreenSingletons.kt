/*
 * Holds composable lambdas for the registration confirmation screen's slots: a back-arrow icon,
 * the code field label, and resend and confirm button text. Each is a val built once with the
 * object, so every caller gets the same instance, while stringResource resolves text during
 * composition from the current configuration.
 */
package net.dalritec.android.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.dalritec.android.R

// Shared composable lambdas for RegistrationConfirmScreen.
object RegistrationConfirmScreenSingletons {
    /**
     * Created once and reused, since it captures no state.
     */
    internal val backIcon: @Composable () -> Unit =
            @Composable {
                // The auto-mirrored arrow flips in right-to-left layouts, and the content
                // description labels it for screen readers.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.common_back),
                )
            }

    internal val codeFieldLabel: @Composable () -> Unit =
            @Composable {
                Text(text = stringResource(R.string.registration_confirmation_code_label))
            }

    /**
     * The RowScope receiver matches button content slots, which lay their children out in a Row.
     */
    internal val resendButtonContent: @Composable RowScope.() -> Unit =
        @Composable
        fun RowScope.() {
            Text(text = stringResource(R.string.registration_confirmation_resend))
        }

    internal val confirmButtonContent: @Composable RowScope.() -> Unit =
        @Composable
        fun RowScope.() {
            Text(text = stringResource(R.string.registration_confirmation_confirm))
        }
}

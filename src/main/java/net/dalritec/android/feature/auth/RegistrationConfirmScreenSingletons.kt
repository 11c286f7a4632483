package net.dalritec.android.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import net.dalritec.android.R

// Shared composable lambdas for RegistrationConfirmScreen, each registered under a fixed key.
object RegistrationConfirmScreenSingletons {
    /**
     * The first argument is the key the runtime uses to match this lambda across recompositions,
     * so keys must stay distinct here. false marks it untracked, which fits because it captures no
     * state.
     */
    internal val `lambda$_1159595102`: @Composable () -> Unit =
        composableLambdaInstance(
            -1159595102,
            false,
            @Composable {
                // The content description comes from a string resource so accessibility services
                // read the back icon in the current locale.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.common_back),
                )
            },
        ) as @Composable () -> Unit

    internal val `lambda$_524401445`: @Composable () -> Unit =
        composableLambdaInstance(
            -524401445,
            false,
            @Composable {
                Text(text = stringResource(R.string.registration_confirmation_code_label))
            },
        ) as @Composable () -> Unit

    /**
     * The RowScope receiver lets this text and the next fill slots that expect row-scoped content.
     */
    internal val `lambda$830758093`: @Composable RowScope.() -> Unit =
        @Composable
        fun RowScope.() {
            Text(text = stringResource(R.string.registration_confirmation_resend))
        }

    internal val `lambda$_1677422833`: @Composable RowScope.() -> Unit =
        @Composable
        fun RowScope.() {
            Text(text = stringResource(R.string.registration_confirmation_confirm))
        }
}

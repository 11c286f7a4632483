package net.dalritec.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Content of the logout button.
internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.profile_logout))
}

/*
 * Result of authorizing a background restore: Ready carries the token identity and scope, while
 * Rejected and StorageUnavailable keep a refusal apart from a storage failure.
 */
package net.dalritec.android.feature.notifications

import net.dalritec.android.core.session.AccessTokenIdentity

internal sealed interface BackgroundRestoreAuthorization {
    data class Ready(
        val identity: AccessTokenIdentity,
        val scope: String,
    ) : BackgroundRestoreAuthorization

    data object Rejected : BackgroundRestoreAuthorization

    data object StorageUnavailable : BackgroundRestoreAuthorization
}

package net.dalritec.android.core.session

import net.dalritec.android.core.network.GatewayError

/**
 * Only a 401 response carrying the "unauthorized" code counts as a definitive refresh rejection.
 */
internal fun Exception.isAuthoritativeRefreshRejection(): Boolean = (this as? GatewayError)?.let { gatewayError ->
    gatewayError.status == 401 && gatewayError.responseCode == "unauthorized"
} ?: false

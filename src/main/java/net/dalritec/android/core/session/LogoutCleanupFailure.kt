/*
 * Reports that local logout cleanup failed and carries a callback to retry it.
 */
package net.dalritec.android.core.session

import java.io.IOException

class LogoutCleanupFailure(
    cause: Throwable,
    val retry: () -> Unit,
) : IOException("local logout cleanup failed", cause)

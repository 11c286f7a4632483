/*
 * Gets the account cache scope for a socket login by giving awaitAccountCacheScope two callbacks.
 * stillCurrent repeats the session-generation and login match from hasCurrentSocketLogin, and
 * capture takes the conversation repository's scope and checks it against the access token. The
 * result is null whenever awaitAccountCacheScope returns null.
 */
package net.dalritec.android

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.cache.awaitAccountCacheScope
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel

internal suspend fun prepareAccountCacheScope(
    socketGeneration: Long,
    appGraph: AndroidAppGraph,
    loginViewModel: LoginViewModel,
    socketLogin: LoginUiState,
    accessToken: String?,
): AccountCacheScope? = awaitAccountCacheScope(
    stillCurrent = {
        socketGeneration.hasCurrentSocketLogin(
            appGraph = appGraph,
            loginViewModel = loginViewModel,
            socketLogin = socketLogin,
        )
    },
    capture = {
        appGraph.conversationRepository.captureScope().also { scope ->
            scope.requireAccessToken(accessToken)
        }
    },
)

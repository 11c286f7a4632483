/*
 * Wires one shared session store, one on-disk binary cache and one authenticated HTTP client into
 * the feature repositories and ViewModel factories the app uses. The profile, conversation,
 * thread, media and contacts repositories read the token and session generation through this
 * graph's functions, so each call sees the store's latest values. The thread and conversation
 * caches read the mutable actorUserId on every use. Construction order matters: the HTTP client's
 * refresh path reaches a SessionRepository that is only created later, during AuthRepository's
 * initializer.
 */
package net.dalritec.android

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.model.DiscoveryConsent
import net.dalritec.android.core.model.DiscoveryIdentifier
import net.dalritec.android.core.network.AuthInterceptor
import net.dalritec.android.core.network.GatewayApi
import net.dalritec.android.core.network.GatewayHttpClient
import net.dalritec.android.core.session.AccessTokenIdentity
import net.dalritec.android.core.session.SessionRepository
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.sameAccessTokenSession
import net.dalritec.android.core.session.sharedAndroidSessionStore
import net.dalritec.android.feature.auth.AuthRepository
import net.dalritec.android.feature.auth.GatewayAuthGateway
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.contacts.ContactsRepository
import net.dalritec.android.feature.contacts.GatewayContactsGateway
import net.dalritec.android.feature.conversations.ConversationListCache
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.conversations.ConversationRepository
import net.dalritec.android.feature.conversations.GatewayConversationGateway
import net.dalritec.android.feature.conversations.withPublicProfile
import net.dalritec.android.feature.discovery.DiscoveryRepository
import net.dalritec.android.feature.discovery.GatewayDiscoveryGateway
import net.dalritec.android.feature.media.GatewayMediaGateway
import net.dalritec.android.feature.media.MediaRepository
import net.dalritec.android.feature.notifications.NativePushRuntime
import net.dalritec.android.feature.notifications.NotificationRepository
import net.dalritec.android.feature.profile.GatewayProfileGateway
import net.dalritec.android.feature.profile.ProfileRepository
import net.dalritec.android.feature.thread.GatewayThreadGateway
import net.dalritec.android.feature.thread.RealtimeClient
import net.dalritec.android.feature.thread.ThreadConversationKind
import net.dalritec.android.feature.thread.ThreadNotificationContext
import net.dalritec.android.feature.thread.ThreadRealtimeEvent
import net.dalritec.android.feature.thread.ThreadRepository
import net.dalritec.android.feature.thread.ThreadStateCache
import net.dalritec.android.feature.thread.ThreadViewModel

/**
 * The Context is used only by the property initializers and is not kept as a field.
 */
internal class AndroidAppGraph(
    context: Context,
) {
    val nativePush: NativePushRuntime =
        NativePushRuntime.get(context)
    /**
     * Its mutationLock is shared with the binary cache's publication, withNotificationLogin and
     * the realtime retry check, so all of them serialize on one monitor.
     */
    private val sessionStore = sharedAndroidSessionStore(context)
    private val cacheDir = context.cacheDir
    /**
     * Lives under cacheDir/media-binary-cache and backs both state caches plus the profile, media
     * and contacts repositories; clearMediaCache empties it.
     */
    private val mediaBinaryCache =
        LocalBinaryCache(
            rootDir = File(cacheDir, "media-binary-cache"),
            publicationLock = sessionStore.mutationLock,
        )
    /**
     * The owner lambda reads actorUserId at each call, so changing the actor switches cache
     * ownership without rebuilding the cache.
     */
    private val threadStateCache =
        ThreadStateCache(
            binaryCache = mediaBinaryCache,
            cacheOwnerId = { actorUserId },
        )
    private val conversationListCache =
        ConversationListCache(
            binaryCache = mediaBinaryCache,
            cacheOwnerId = { actorUserId },
        )

    @Volatile
    var actorUserId: String = ""
    /**
     * These two fields start at -1 and null; the graph's own code neither reads nor updates them
     * after initialization.
     */
    var navigationGeneration = -1L
    var navigationIdentity: AccessTokenIdentity? = null

    /**
     * refreshSession returns true only when the refresh ends in SessionState.Authenticated. While
     * sessionRepositoryRef is still null, the safe call yields null, which is not Authenticated,
     * so the result is false.
     */
    private val httpClient =
        GatewayHttpClient(
            authInterceptor =
                AuthInterceptor(
                    accessTokenProvider = ::currentAccessToken,
                ),
            refreshSession = { staleTokens ->
                sessionRepositoryRef?.refreshAfterUnauthorized(staleTokens) is SessionState.Authenticated
            },
            readSessionState = sessionStore::readState,
        )
    /**
     * Every GatewayApi call goes through the same client, so it shares the auth interceptor and
     * the refresh behaviour.
     */
    private val gatewayApi = GatewayApi(httpClient)
    /**
     * The same gateway instance serves both AuthRepository and the SessionRepository created
     * below.
     */
    private val authGateway = GatewayAuthGateway(gatewayApi)
    /**
     * Must be initialized before the conversation and thread repositories, because their bound
     * references profileRepository::loadPublicProfile capture this instance when they are
     * evaluated.
     */
    val profileRepository =
        ProfileRepository(
            gateway = GatewayProfileGateway(httpClient),
            binaryCache = mediaBinaryCache,
            accessTokenProvider = ::currentAccessToken,
            sessionGeneration = ::sessionGeneration,
            readSessionState = sessionStore::readState,
        )
    /**
     * Shares threadStateCache with threadRepository, so the two repositories work against one
     * per-owner thread store.
     */
    val conversationRepository =
        ConversationRepository(
            gateway = GatewayConversationGateway(gatewayApi),
            currentUserId = { actorUserId },
            publicProfileLookup = profileRepository::loadPublicProfile,
            conversationListCache = conversationListCache,
            accessTokenProvider = ::currentAccessToken,
            sessionGeneration = ::sessionGeneration,
            threadStateCache = threadStateCache,
            readSessionState = sessionStore::readState,
        )
    val threadRepository =
        ThreadRepository(
            gateway = GatewayThreadGateway(gatewayApi),
            currentUserId = { actorUserId },
            publicProfileLookup = profileRepository::loadPublicProfile,
            threadStateCache = threadStateCache,
            accessTokenProvider = ::currentAccessToken,
            sessionGeneration = ::sessionGeneration,
            readSessionState = sessionStore::readState,
        )
    val mediaRepository =
        MediaRepository(
            gateway = GatewayMediaGateway(gatewayApi),
            binaryCache = mediaBinaryCache,
            accessTokenProvider = ::currentAccessToken,
            sessionGeneration = ::sessionGeneration,
            readSessionState = sessionStore::readState,
        )
    val notificationRepository = NotificationRepository()
    val contactsRepository =
        ContactsRepository(
            gateway = GatewayContactsGateway(gatewayApi),
            binaryCache = mediaBinaryCache,
            accessTokenProvider = ::currentAccessToken,
            sessionGeneration = ::sessionGeneration,
            readSessionState = sessionStore::readState,
        )
    val discoveryRepository =
        DiscoveryRepository(
            gateway = GatewayDiscoveryGateway(gatewayApi),
        )
    /**
     * Must stay declared above authRepository. Kotlin runs property initializers in declaration
     * order, so a later `= null` would overwrite the instance assigned in the also block.
     */
    private var sessionRepositoryRef: SessionRepository? = null
    private val authRepository =
        AuthRepository(
            gateway = authGateway,
            sessionRepository = SessionRepository(authGateway, sessionStore).also {
                // Publishes the exact SessionRepository that AuthRepository uses, so login state
                // and 401 refreshes act on one object.
                sessionRepositoryRef = it
            },
        )

    /**
     * isAssignableFrom accepts LoginViewModel or any supertype of it. Any other class fails the
     * require with IllegalArgumentException, and that check is what makes the unchecked cast below
     * hold.
     */
    val loginViewModelFactory =
        object : ViewModelProvider.Factory {
            /** Creates the authentication ViewModel. */
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass.isAssignableFrom(LoginViewModel::class.java)) {
                    "unsupported ViewModel: ${modelClass.name}"
                }
                @Suppress("UNCHECKED_CAST")
                return LoginViewModel(authRepository) as T
            }
        }
    /**
     * Same guard pattern as the login factory; every list ViewModel it creates shares the graph's
     * single conversationRepository.
     */
    val conversationListViewModelFactory =
        object : ViewModelProvider.Factory {
            /** Creates the conversation-list ViewModel with the shared conversation repository. */
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass.isAssignableFrom(ConversationListViewModel::class.java)) {
                    "unsupported ViewModel: ${modelClass.name}"
                }
                @Suppress("UNCHECKED_CAST")
                return ConversationListViewModel(conversationRepository) as T
            }
        }
    val threadViewModelFactory =
        object : ViewModelProvider.Factory {
            /** Creates per-chat message state on top of the graph's shared repositories. */
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass.isAssignableFrom(ThreadViewModel::class.java)) {
                    "unsupported ViewModel: ${modelClass.name}"
                }
                // The actor is passed as a lambda rather than a value, so a ViewModel that
                // outlives an actor change still reads the current id.
                @Suppress("UNCHECKED_CAST")
                return ThreadViewModel(
                    repository = threadRepository,
                    currentActorUserId = { actorUserId },
                    mediaRepository = mediaRepository,
                ) as T
            }
        }

    /** Returns the stored Gateway access token, if any. */
    fun currentAccessToken(): String? = sessionStore.load()?.accessToken

    /**
     * Repositories take this as a function reference, so each call returns the store's latest
     * counter rather than a snapshot.
     */
    fun sessionGeneration(): Long = sessionStore.generation

    /**
     * Each access delegates to the store's own flow; no separate copy is held here.
     */
    val sessionGenerations: StateFlow<Long>
        get() = sessionStore.generations

    /**
     * Under the session lock, publish runs only if a token exists and matches expectedToken;
     * otherwise it is skipped and the result is false. Store mutations taking the same lock cannot
     * interleave with publish.
     */
    fun withNotificationLogin(
        expectedToken: String,
        publish: () -> Boolean,
    ): Boolean =
        synchronized(sessionStore.mutationLock) {
            val currentToken = currentAccessToken()
            currentToken != null &&
                sameAccessTokenSession(expectedToken, currentToken) &&
                publish()
        }

    /**
     * The path is resolved against the HTTP client's base URL.
     */
    fun passwordRecoveryUrl(): String =
        httpClient.url("/forgot-password").toString()

    fun loadNotificationDisplay(
        conversation: ConversationListItem,
        scope: AccountCacheScope,
    ): ConversationListItem {
        var resolved = conversation
        // Without an avatar user, the conversation is returned unchanged and no lookup is made.
        val userId = conversation.avatarUserId ?: return resolved
        val remoteProfile = profileRepository.loadPublicProfile(userId, scope)
        if (remoteProfile != null) {
            resolved = resolved.withPublicProfile(remoteProfile)
        }
        // A blank title, or one still equal to the raw id, falls back to cached contacts. For
        // example, title "u1" with avatarUserId "u1" takes the contact's displayName, and
        // avatarUrl is kept if already set, otherwise the contact's is used. If nothing is cached
        // or matches, the title stays as is.
        if (resolved.title.isBlank() || resolved.title == userId) {
            contactsRepository.loadCachedContacts(scope)
                ?.firstOrNull { contact -> contact.userId == userId }
                ?.let { contact ->
                    resolved =
                        resolved.copy(
                            title = contact.displayName,
                            avatarUrl = resolved.avatarUrl ?: contact.avatarUrl,
                        )
                }
        }
        return resolved
    }

    /** Loads the messages around the notified message and resolves their sender profiles. */
    fun loadNotificationContext(
        scope: AccountCacheScope,
        chatId: String,
        messageId: String,
        aroundSequence: Long,
        kind: ThreadConversationKind,
    ): ThreadNotificationContext? {
        // Fails before any network request when the scope no longer matches the current account.
        scope.requireCurrent()
        // Asks for 15 messages on each side of aroundSequence. The token check is delegated to the
        // scope, so a session change during the request is caught against that scope.
        val context =
            gatewayApi.listMessageContext(
                chatId = chatId,
                aroundSequence = aroundSequence,
                before = 15,
                after = 15,
                validateAccessToken = scope::requireAccessToken,
            )
        // Each sender's profile is looked up with the same scope, so profile cache reads and
        // writes stay within the notified account.
        return threadRepository.resolveNotificationContext(
            response = context,
            chatId = chatId,
            kind = kind,
            messageId = messageId,
            sequence = aroundSequence,
            scope = scope,
        ) { sender ->
            profileRepository.loadPublicProfile(sender, scope)
        }
    }

    /**
     * Calls the gateway directly, with no scope or generation check.
     */
    fun loadDiscoveryConsent(): DiscoveryConsent = gatewayApi.getDiscoveryConsent()

    fun updateDiscoveryConsent(
        identifier: DiscoveryIdentifier,
        enabled: Boolean,
    ): DiscoveryConsent = gatewayApi.updateDiscoveryConsent(identifier, enabled)

    fun createRealtimeClient(
        initialAccessToken: String,
        refreshExpiredAccessToken: suspend (String) -> Unit,
        onOpen: () -> Unit,
        onReconnect: () -> Unit,
        onEvent: (ThreadRealtimeEvent) -> Unit,
    ): RealtimeClient {
        // Captured once per client. Any later session mutation that bumps the generation makes
        // shouldRetryMissingAccessToken false for good, even if the same token comes back.
        val sessionGeneration = sessionStore.generation
        // The token is re-read from the store on each use and becomes an empty string when no
        // session is stored.
        return RealtimeClient(
            gatewayBaseUrl = AppConfig.defaultGatewayBaseUrl,
            accessToken = { sessionStore.load()?.accessToken.orEmpty() },
            onEvent = onEvent,
            onOpen = onOpen,
            initialAccessToken = initialAccessToken,
            refreshExpiredAccessToken = refreshExpiredAccessToken,
            shouldRetryMissingAccessToken = {
                synchronized(sessionStore.mutationLock) {
                    // Generation and state are read together under the mutation lock, so they
                    // describe one consistent session snapshot.
                    sessionStore.generation == sessionGeneration &&
                        when (val state = sessionStore.readState()) {
                            // After logout, a missing token is final, so the client stops
                            // retrying.
                            SessionState.LoggedOut -> false
                            // When storage cannot be read, the token may still exist, so the
                            // client keeps retrying.
                            SessionState.StorageUnavailable -> true
                            is SessionState.Authenticated ->
                                sameAccessTokenSession(
                                    initialAccessToken,
                                    state.tokens.accessToken,
                                )
                        }
                }
            },
            onReconnect = onReconnect,
        )
    }

    /**
     * Returns the binary cache's cleared count plus the count from clearing the message-audio
     * directory under cacheDir.
     */
    fun clearMediaCache(): Int =
        mediaBinaryCache.clear() + clearCacheDirectoryFiles(File(cacheDir, "message-audio"))
}

/*
 * Renders a search screen for users, groups and channels and holds no state of its own: the query,
 * results, loading flag, feedback and avatar map all come from the caller, and every edit or
 * action goes back out through a callback. DiscoveryScreen draws the search bar, the optional
 * display-name actions and the status text above a lazy list, and hands each result to
 * DiscoveryRow. Each row derives an avatar cache key with avatarCacheKey, looks it up in the
 * shared avatarImages map, and calls onLoadAvatar while the key has no entry. Once the caller puts
 * the binary into that map, the row recomposes with the image. Group and channel rows use
 * DiscoveryActionButton, while user rows use an icon button.
 */
package net.dalritec.android.feature.discovery

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.model.conversationAvatarKey
import net.dalritec.android.core.model.publicProfileAvatarKey
import net.dalritec.android.core.ui.AppScaffold
import net.dalritec.android.core.ui.AvatarImage

/**
 * The text field only changes when the caller feeds the new value back as query, and onSearch
 * takes no argument, so the caller searches with the query it holds. With the default
 * onLoadAvatar, rows get an image only if the caller fills avatarImages some other way.
 */
@Composable
fun DiscoveryScreen(
    query: String,
    results: List<DiscoveryEntry>,
    loading: Boolean,
    feedback: String?,
    avatarImages: Map<String, AvatarBinary> = emptyMap(),
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onStartDirectChat: (String) -> Unit,
    onJoinGroup: (String) -> Unit,
    onSubscribeChannel: (String) -> Unit,
    onLoadAvatar: (DiscoveryEntry) -> Unit = {},
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /** Whether the empty state should say that nothing matched. */
    showNoMatches: Boolean = false,
    /** Optional display-name search and its next page, shown below the search bar. */
    onSearchDisplayNames: (() -> Unit)? = null,
    onLoadMoreNames: (() -> Unit)? = null,
) {
    AppScaffold(
        title = stringResource(R.string.discovery_title),
        modifier = modifier,
        subtitle = stringResource(R.string.discovery_subtitle),
        navigationIcon = {
            IconButton(onClick = onBack, modifier = Modifier.testTag("discovery-back")) {
                backIcon()
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while loading, so the query cannot be edited while a search runs.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.weight(1f).testTag("discovery-search-input"),
                    enabled = !loading,
                    label = { Text(stringResource(R.string.discovery_search_label)) },
                    singleLine = true,
                )
                // Enabled only for a query with non-whitespace content: "   " trims to empty and
                // keeps the button disabled, while " ab " is accepted.
                IconButton(
                    onClick = onSearch,
                    modifier = Modifier.testTag("discovery-search-submit"),
                    enabled = !loading && query.trim().isNotEmpty(),
                ) {
                    searchIcon()
                }
            }

            // The action row exists only when a display-name search is given, so the more-names
            // action on its own is never shown.
            if (onSearchDisplayNames != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // This needs at least two characters after trimming: " a " trims to "a",
                    // length 1, so it stays disabled, while "ab" enables it. It is the same Button
                    // as the import, only written with its full name.
                    androidx.compose.material3.Button(
                        onClick = onSearchDisplayNames,
                        enabled = !loading && query.trim().length >= 2,
                    ) { searchDisplayNameButtonContent() }
                    // Unlike the display-name search, this is gated only on loading and not on the
                    // query length.
                    if (onLoadMoreNames != null) {
                        androidx.compose.material3.Button(
                            onClick = onLoadMoreNames,
                            enabled = !loading,
                        ) { moreNamesButtonContent() }
                    }
                }
            }

            // A non-null feedback is shown above the list and also suppresses the empty-state text
            // below.
            feedback?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("discovery-feedback"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The loading text takes precedence over the empty text, and the list below is still
            // composed, so any earlier results stay visible during a load.
            if (loading) {
                Text(
                    stringResource(R.string.discovery_loading),
                    modifier = Modifier.testTag("discovery-loading"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else if (results.isEmpty() && feedback == null) {
                // This is reached only when not loading, with no results and no feedback;
                // showNoMatches picks the no-matches wording over the initial empty wording.
                Text(
                    stringResource(
                        if (showNoMatches) {
                            R.string.discovery_no_matches
                        } else {
                            R.string.discovery_empty
                        },
                    ),
                    modifier = Modifier.testTag("discovery-empty"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The list is composed even when results is empty; it then simply draws nothing.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key joins kind and id, so a user and a group that share an id stay separate
                // items. Because lazy list keys must be unique, results must not hold two entries
                // with the same kind and id.
                items(results, key = { "${it.kind}:${it.id}" }) { entry ->
                    DiscoveryRow(
                        entry = entry,
                        avatarImages = avatarImages,
                        onStartDirectChat = onStartDirectChat,
                        onJoinGroup = onJoinGroup,
                        onSubscribeChannel = onSubscribeChannel,
                        onLoadAvatar = onLoadAvatar,
                    )
                }
            }
        }
    }
}

/**
 * Draws one result and asks for its avatar. It never stores anything itself and reads the image
 * only from the avatarImages map owned by the caller.
 */
@Composable
private fun DiscoveryRow(
    entry: DiscoveryEntry,
    avatarImages: Map<String, AvatarBinary>,
    onStartDirectChat: (String) -> Unit,
    onJoinGroup: (String) -> Unit,
    onSubscribeChannel: (String) -> Unit,
    onLoadAvatar: (DiscoveryEntry) -> Unit,
) {
    val cacheKey = avatarCacheKey(entry)
    val avatarEntry = cacheKey?.let { avatarImages[it] }
    // The effect restarts when the cache key or the key of the loaded binary changes, and it
    // requests a load only while a key exists and the map lacks it. Lazy rows leave composition
    // when scrolled away, so scrolling out and back in runs it again, and onLoadAvatar can be
    // called more than once for the same entry while its image is missing.
    LaunchedEffect(cacheKey, avatarEntry?.key) {
        if (cacheKey != null && avatarEntry == null) {
            onLoadAvatar(entry)
        }
    }
    // The 76dp minimum height keeps rows the same height whether or not the description line is
    // present.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .testTag("discovery-row-${entry.id}"),
        shape = MaterialTheme.shapes.medium,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarImage(
                label = entry.displayName,
                binary = avatarEntry,
                testTag = "discovery-avatar-${entry.id}",
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The when is used as a value, so it must cover every DiscoveryKind. A new
                    // kind needs a branch here, in the action when below and in avatarCacheKey.
                    Icon(
                        imageVector =
                            when (entry.kind) {
                                DiscoveryKind.User -> Icons.Filled.Person
                                DiscoveryKind.Group -> Icons.Filled.Groups
                                DiscoveryKind.Channel -> Icons.Filled.RssFeed
                            },
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        entry.displayName,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The secondary label is always drawn, even when empty, while the description
                // below is dropped when empty.
                Text(
                    entry.secondaryLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (entry.description.isNotEmpty()) {
                    Text(
                        entry.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // User rows always offer a direct chat with no enabled check. Group and channel rows
            // honour canJoinOrSubscribe. Every callback receives only entry.id.
            when (entry.kind) {
                DiscoveryKind.User ->
                    IconButton(
                        onClick = { onStartDirectChat(entry.id) },
                        modifier = Modifier.testTag("discovery-start-user-${entry.id}"),
                    ) {
                        sendIcon()
                    }
                DiscoveryKind.Group ->
                    DiscoveryActionButton(
                        label = stringResource(R.string.discovery_join),
                        onClick = { onJoinGroup(entry.id) },
                        enabled = entry.canJoinOrSubscribe,
                        modifier = Modifier.testTag("discovery-join-${entry.id}"),
                    )
                DiscoveryKind.Channel ->
                    DiscoveryActionButton(
                        label = stringResource(R.string.discovery_subscribe),
                        onClick = { onSubscribeChannel(entry.id) },
                        enabled = entry.canJoinOrSubscribe,
                        modifier = Modifier.testTag("discovery-subscribe-${entry.id}"),
                    )
            }
        }
    }
}

/**
 * Shared button for the join and subscribe actions, with a 40dp minimum height. The label is held
 * to one line with the default clipping, so long labels are cut rather than wrapped.
 */
@Composable
private fun DiscoveryActionButton(
    modifier: Modifier,
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 40.dp),
        enabled = enabled,
    ) {
        Text(
            text = label,
            maxLines = 1,
        )
    }
}

/**
 * For users, avatarUrl only decides whether a key exists: a null or blank URL gives null and no
 * load, and any other URL yields a key built from entry.id alone, so a changed URL on the same id
 * maps to the same key. For groups and channels the asset id is trimmed and becomes part of the
 * key, so " abc " and "abc" share a key, and an all-whitespace id gives null.
 */
private fun avatarCacheKey(entry: DiscoveryEntry): String? =
    when (entry.kind) {
        DiscoveryKind.User ->
            entry.avatarUrl
                ?.takeIf { it.isNotBlank() }
                ?.let { publicProfileAvatarKey(entry.id) }
        DiscoveryKind.Group,
        DiscoveryKind.Channel,
        ->
            entry.avatarAssetId
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { conversationAvatarKey(entry.id, it) }
    }

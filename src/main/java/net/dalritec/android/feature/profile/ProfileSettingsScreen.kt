/*
 * Renders the signed-in user's profile settings as one scrolling column inside AppScaffold: avatar
 * controls, display name and nickname editors, language buttons, theme chips, media cache
 * clearing, the notification permission card and finally any caller-supplied content. The caller
 * owns all state except the two text drafts; values flow in as parameters and every action goes
 * back out through a callback, so this screen never saves anything itself. isBusy disables nearly
 * every control at once, while the back button stays usable. The drafts are seeded from profile
 * and reset whenever the matching profile value changes.
 */
package net.dalritec.android.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.ui.AndroidThemeMode
import net.dalritec.android.core.ui.AppScaffold
import net.dalritec.android.core.ui.ThemePreference
import net.dalritec.android.feature.notifications.NotificationPermissionCard
import net.dalritec.android.feature.notifications.NotificationPermissionStatus
import net.dalritec.android.feature.notifications.NotificationPermissionUiState

/**
 * Stateless apart from the name and nickname drafts; a caller typically flips isBusy during a
 * save, passes the updated profile afterwards, and the drafts and locale highlight then follow
 * that profile.
 */
@Composable
fun ProfileSettingsScreen(
  profile: SelfProfile,
  isBusy: Boolean,
  onSaveDisplayName: (String) -> Unit,
  onSaveNickname: (String) -> Unit,
  onLocaleSelected: (SupportedLocale) -> Unit,
  themeMode: AndroidThemeMode,
  effectiveTheme: ThemePreference,
  onThemeSelected: (AndroidThemeMode) -> Unit,
  selection: ProfileAvatarSelection?,
  avatar: AvatarBinary? = null,
  isSaving: Boolean = false,
  onPickAvatar: () -> Unit,
  onApplyAvatar: () -> Unit,
  onRemoveAvatar: () -> Unit,
  onAvatarClick: () -> Unit = {},
  isClearingCache: Boolean = false,
  cacheFeedback: String? = null,
  onClearMediaCache: () -> Unit = {},
  notificationPermissionState: NotificationPermissionUiState =
    NotificationPermissionUiState(status = NotificationPermissionStatus.Unsupported),
  onRequestNotificationPermission: () -> Unit = {},
  onBack: () -> Unit,
  onLogout: () -> Unit,
  modifier: Modifier = Modifier,
  extraContent: @Composable () -> Unit = {},
  onOpenNotificationSettings: () -> Unit = {},
) {
  // Keyed on profile.displayName, so the draft survives recomposition and saved-state restore but
  // is replaced when the incoming value changes: typing "Ann " and then receiving a profile whose
  // name changed from "A" to "Ann" shows "Ann" and drops the unsaved edit.
  var displayName by rememberSaveable(profile.displayName) {
    mutableStateOf(profile.displayName)
  }
  // Same keyed reset as the display name draft, driven by profile.nickname.
  var nickname by rememberSaveable(profile.nickname) {
    mutableStateOf(profile.nickname)
  }

  // Only logout depends on isBusy; back stays enabled so the user can leave while a request is
  // running.
  AppScaffold(
    title = stringResource(R.string.profile_settings_title),
    modifier = modifier,
    subtitle = stringResource(R.string.profile_settings_subtitle),
    actions = {
      IconButton(onClick = onBack, modifier = Modifier.testTag("profile-back")) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
      }
      IconButton(
        onClick = onLogout,
        modifier = Modifier.testTag("profile-logout"),
        enabled = !isBusy,
      ) {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = stringResource(R.string.profile_logout))
      }
    },
  ) {
      // Scrolling is needed because this column plus extraContent can be taller than the screen;
      // all sections share the 12dp spacing.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        AvatarSurface(
          profile = profile,
          selection = selection,
          avatar = avatar,
          isSaving = isSaving,
          enabled = !isBusy,
          onAvatarClick = onAvatarClick,
          onPickAvatar = onPickAvatar,
          onApplyAvatar = onApplyAvatar,
          onRemoveAvatar = onRemoveAvatar,
        )
        // Edits change only the local draft; nothing reaches the caller until the save button is
        // pressed.
        OutlinedTextField(
          value = displayName,
          onValueChange = { displayName = it },
          modifier = Modifier
            .fillMaxWidth()
            .testTag("profile-display-name-input"),
          enabled = !isBusy,
          label = { Text(stringResource(R.string.profile_display_name_label)) },
          supportingText = { Text(stringResource(R.string.profile_display_name_hint)) },
          singleLine = true,
        )
        // The same normalizeDisplayName result is used for sending and for enabling, so the button
        // is off exactly when normalization yields an empty string and the caller never receives
        // an empty name from here.
        Button(
          onClick = { onSaveDisplayName(ProfileRepository.normalizeDisplayName(displayName)) },
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("profile-display-name-save"),
          enabled = !isBusy && ProfileRepository.normalizeDisplayName(displayName).isNotEmpty(),
        ) { Text(stringResource(R.string.profile_display_name_save)) }
        OutlinedTextField(
          value = nickname,
          onValueChange = { nickname = it },
          modifier = Modifier
            .fillMaxWidth()
            .testTag("profile-nickname-input"),
          enabled = !isBusy,
          label = { Text(stringResource(R.string.profile_nickname_label)) },
          supportingText = { Text(stringResource(R.string.profile_nickname_hint)) },
          singleLine = true,
        )
        // Unlike the display name, the nickname is only trimmed and the button is not gated on
        // content, so a blank field sends an empty string, for example "  " becomes "".
        Button(
          onClick = { onSaveNickname(nickname.trim()) },
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("profile-nickname-save"),
          enabled = !isBusy,
        ) { Text(stringResource(R.string.profile_nickname_save)) }
        PreferenceSectionHeader(
          icon = Icons.Filled.Language,
          title = stringResource(R.string.profile_language_label),
        )
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Selection comes from profile.locale rather than local state, so the highlight moves
          // only after the caller supplies a profile with the new locale; weight(1f) gives both
          // buttons equal width.
          LocaleButton(
            modifier = Modifier
              .weight(1f)
              .testTag("profile-language-ru"),
            label = stringResource(R.string.profile_language_ru),
            selected = profile.locale == SupportedLocale.Ru,
            enabled = !isBusy,
            onClick = { onLocaleSelected(SupportedLocale.Ru) },
          )
          LocaleButton(
            modifier = Modifier
              .weight(1f)
              .testTag("profile-language-en"),
            label = stringResource(R.string.profile_language_en),
            selected = profile.locale == SupportedLocale.En,
            enabled = !isBusy,
            onClick = { onLocaleSelected(SupportedLocale.En) },
          )
        }
        // The icon follows effectiveTheme, the resolved theme, while the chips below follow
        // themeMode; with System selected the icon still shows dark or light depending on what
        // System currently resolves to.
        PreferenceSectionHeader(
          icon = if (effectiveTheme == ThemePreference.Dark) Icons.Filled.DarkMode else Icons.Filled.LightMode,
          title = stringResource(R.string.profile_theme_label),
        )
        FlowRow(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Every enum entry gets a chip, and the exhaustive when means a new AndroidThemeMode
          // entry will not compile until it has a label here; test tags use storageName, e.g.
          // "profile-theme-" plus that mode's stored name.
          AndroidThemeMode.entries.forEach { mode ->
            val labelRes = when (mode) {
              AndroidThemeMode.System -> R.string.profile_theme_system
              AndroidThemeMode.Light -> R.string.profile_theme_light
              AndroidThemeMode.Dark -> R.string.profile_theme_dark
            }
            FilterChip(
              selected = themeMode == mode,
              onClick = { onThemeSelected(mode) },
              label = { Text(stringResource(labelRes)) },
              enabled = !isBusy,
              modifier = Modifier.testTag("profile-theme-${mode.storageName}"),
            )
          }
        }
        PreferenceSectionHeader(
          icon = Icons.Filled.Delete,
          title = stringResource(R.string.profile_media_cache_label),
        )
        // Disabled while a clear is in progress so repeated taps cannot start overlapping
        // requests; the label switches to the in-progress text for that time.
        OutlinedButton(
          onClick = onClearMediaCache,
          enabled = !isBusy && !isClearingCache,
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("profile-clear-media-cache"),
        ) {
          Text(
            stringResource(
              if (isClearingCache) R.string.profile_media_cache_clearing else R.string.profile_media_cache_clear,
            ),
          )
        }
        // Trimming first means null, empty and whitespace-only feedback all render nothing, and
        // shown text has no stray padding.
        val feedback = cacheFeedback?.trim()
        if (!feedback.isNullOrEmpty()) {
          Text(
            text = feedback,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("profile-media-cache-feedback"),
          )
        }
        // With the default state of Unsupported the caller need not pass any notification
        // arguments; the background action opens notification settings through the supplied
        // callback.
        NotificationPermissionCard(
          state = notificationPermissionState,
          onRequestNotifications = onRequestNotificationPermission,
          onBackgroundAction = onOpenNotificationSettings,
        )
        // Placed last and inside the scrolling column, so anything the caller adds scrolls with
        // the rest and inherits the 12dp spacing.
        extraContent()
      }
  }
}

/**
 * Adapter that renames the screen's parameters for AvatarPicker: avatar becomes avatarImage,
 * isSaving becomes loading and onAvatarClick becomes onLoadAvatar; enabled arrives as the screen's
 * !isBusy.
 */
@Composable
private fun AvatarSurface(
  profile: SelfProfile,
  selection: ProfileAvatarSelection?,
  avatar: AvatarBinary?,
  isSaving: Boolean,
  enabled: Boolean,
  onAvatarClick: () -> Unit,
  onPickAvatar: () -> Unit,
  onApplyAvatar: () -> Unit,
  onRemoveAvatar: () -> Unit,
) {
  AvatarPicker(
    profile = profile,
    selection = selection,
    avatarImage = avatar,
    loading = isSaving,
    enabled = enabled,
    onLoadAvatar = onAvatarClick,
    onPickAvatar = onPickAvatar,
    onApplyAvatar = onApplyAvatar,
    onRemoveAvatar = onRemoveAvatar,
  )
}

/**
 * The icon is decorative with a null content description, so accessibility services announce only
 * the title text.
 */
@Composable
private fun PreferenceSectionHeader(
  icon: ImageVector,
  title: String,
) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Icon(
      imageVector = icon,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.primary,
    )
    Text(
      title,
      style = MaterialTheme.typography.titleSmall,
      fontWeight = FontWeight.SemiBold,
    )
  }
}

/**
 * Selection is shown by switching between a filled Button and an OutlinedButton rather than a
 * toggle state; both keep a 48dp minimum height so the row does not jump, and tapping the already
 * selected language still calls onClick.
 */
@Composable
private fun LocaleButton(
  modifier: Modifier,
  label: String,
  selected: Boolean,
  enabled: Boolean,
  onClick: () -> Unit,
) {
  if (selected) {
    Button(
      onClick = onClick,
      modifier = modifier.heightIn(min = 48.dp),
      enabled = enabled,
    ) { Text(label) }
  } else {
    OutlinedButton(
      onClick = onClick,
      modifier = modifier.heightIn(min = 48.dp),
      enabled = enabled,
    ) { Text(label) }
  }
}

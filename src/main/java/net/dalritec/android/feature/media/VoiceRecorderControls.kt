/*
 * Bundles the recorder's current UI state with its start, stop and cancel callbacks.
 */
package net.dalritec.android.feature.media

data class VoiceRecorderControls(
    val state: VoiceRecorderUiState,
    val start: () -> Unit,
    val stop: () -> Unit,
    val cancel: () -> Unit,
)

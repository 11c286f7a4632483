/*
 * Holds the voice recorder screen's recording flag, elapsed time and optional error text.
 */
package net.dalritec.android.feature.media

data class VoiceRecorderUiState(
    val isRecording: Boolean = false,
    val elapsedMillis: Long = 0,
    val errorMessage: String? = null,
)

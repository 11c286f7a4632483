/*
 * Releases the current MediaPlayer and deletes the cached audio file when the owning effect is
 * disposed. Either state may be null and is then skipped.
 */
package net.dalritec.android.feature.media

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

internal class AudioAttachmentDisposable(
  private val playerState: MutableState<MediaPlayer?>,
  private val cachedAudioFileState: MutableState<File?>,
) : DisposableEffectResult {
  override fun dispose() {
    playerState.value?.release()
    cachedAudioFileState.value?.delete()
  }
}

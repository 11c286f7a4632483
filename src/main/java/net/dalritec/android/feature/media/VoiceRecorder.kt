/*
 * Drives a microphone recorder from Compose and turns 16-bit PCM into WAV bytes.
 * rememberVoiceRecorder keeps one recorder and one UI state per composition and asks for
 * RECORD_AUDIO when it is missing. Start, stop and failure all pass through startRecording and
 * rejectRecording, which write the same state through the lambdas they are given. A failure
 * replaces the state with an error message before the caller's rejection callback runs.
 */
package net.dalritec.android.feature.media

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.io.ByteArrayOutputStream
import kotlin.math.abs

/**
 * Default sample rate written into the WAV header by buildPcm16WavBytes.
 */
const val VOICE_RECORDING_SAMPLE_RATE_HZ = 48_000

@Composable
fun rememberVoiceRecorder(
    onRecorded: (MediaUploadInput) -> Unit,
    onRejected: (Throwable) -> Unit,
): VoiceRecorderControls {
    val context = LocalContext.current
    val appContext = remember(context.applicationContext) { context.applicationContext }
    val recorder = remember(appContext) { AndroidVoiceMessageRecorder(appContext) }
    // Updated-state holders let the launcher and control lambdas, created once, call the newest
    // callbacks the caller passed.
    val recorded by rememberUpdatedState(onRecorded)
    val rejected by rememberUpdatedState(onRejected)
    var uiState by remember { mutableStateOf(VoiceRecorderUiState()) }
    val requestPermissionLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) {
                // The permission result arrives later, so startRecording reads the state through a
                // getter and ignores the start if recording already began.
                startRecording(
                    uiState = { uiState },
                    updateUiState = { uiState = it },
                    recorder = recorder,
                    onRejected = { rejected },
                )
            } else {
                rejectRecording(
                    updateUiState = { uiState = it },
                    onRejected = { rejected },
                    error = SecurityException("Microphone permission denied."),
                )
            }
        }

    // Refresh the elapsed time once a second while recording.
    LaunchedEffect(uiState.isRecording) {
        // The condition is read again on each pass, and a change of isRecording also cancels and
        // restarts this effect, so the loop ends after stop, cancel or a failure.
        while (uiState.isRecording) {
            uiState = uiState.copy(elapsedMillis = recorder.elapsedMillis())
            delay(1_000)
        }
    }
    DisposableEffect(recorder) {
        // Runs when the composable leaves or appContext changes, which builds a new recorder and
        // releases the old one.
        onDispose { recorder.release() }
    }

    return VoiceRecorderControls(
        state = uiState,
        start = {
            if (
                ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startRecording(
                    uiState = { uiState },
                    updateUiState = { uiState = it },
                    recorder = recorder,
                    onRejected = { rejected },
                )
            } else {
                // The launcher callback above finishes the start or reports a SecurityException.
                requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        stop = {
            if (uiState.isRecording) {
                // Stop does nothing unless the UI state says recording. On success the state
                // resets before the result goes to onRecorded.
                runCatching { recorder.stop() }
                    .onSuccess {
                        uiState = VoiceRecorderUiState()
                        recorded(it)
                    }
                    .onFailure {
                        rejectRecording(
                            updateUiState = { uiState = it },
                            onRejected = { rejected },
                            error = it,
                        )
                    }
            }
        },
        cancel = {
            recorder.cancel()
            uiState = VoiceRecorderUiState()
        },
    )
}

private fun startRecording(
    uiState: () -> VoiceRecorderUiState,
    updateUiState: (VoiceRecorderUiState) -> Unit,
    recorder: AndroidVoiceMessageRecorder,
    onRejected: () -> (Throwable) -> Unit,
) {
    // A second start while recording is ignored, so the recorder never starts twice.
    if (uiState().isRecording) return
    runCatching { recorder.start() }
        .onSuccess { updateUiState(VoiceRecorderUiState(isRecording = true)) }
        .onFailure { rejectRecording(updateUiState, onRejected, it) }
}

private fun rejectRecording(
    updateUiState: (VoiceRecorderUiState) -> Unit,
    onRejected: () -> (Throwable) -> Unit,
    error: Throwable,
) {
    updateUiState(VoiceRecorderUiState(errorMessage = error.message ?: "Voice recording failed."))
    // onRejected is a getter, so the newest rejection callback receives the error.
    onRejected()(error)
}

// Largest absolute sample value in little-endian signed 16-bit PCM data.
internal fun pcm16PeakAmplitude(
    bytes: ByteArray,
    length: Int = bytes.size,
): Int {
    // A length past the array is clamped. The loop needs two bytes per sample, so a trailing odd
    // byte is skipped and empty input returns 0.
    val readableLength = length.coerceAtMost(bytes.size)
    var peak = 0
    var index = 0
    while (index + 1 < readableLength) {
        // The low byte is masked so it cannot sign-extend. The high byte carries the sign: bytes
        // 0x00, 0x80 give 0x8000, which becomes -32768.
        val sample =
            (bytes[index].toInt() and 0xff
                or (bytes[index + 1].toInt() shl 8)
                ).toShort().toInt()
        // -32768 maps to 32768, so the peak ranges from 0 to 32768.
        val absolute = if (sample == Short.MIN_VALUE.toInt()) Short.MAX_VALUE.toInt() + 1 else abs(sample)
        if (absolute > peak) peak = absolute
        index += 2
    }
    return peak
}

private const val VOICE_RECORDING_CHANNEL_COUNT = 1
private const val VOICE_RECORDING_BITS_PER_SAMPLE = 16
private const val VOICE_RECORDING_SILENCE_THRESHOLD = 128

// Prepends a 44-byte RIFF/WAVE header to the raw PCM data.
internal fun buildPcm16WavBytes(
    pcmBytes: ByteArray,
    sampleRateHz: Int = VOICE_RECORDING_SAMPLE_RATE_HZ,
    channelCount: Int = VOICE_RECORDING_CHANNEL_COUNT,
    bitsPerSample: Int = VOICE_RECORDING_BITS_PER_SAMPLE,
): ByteArray {
    require(sampleRateHz > 0) { "sample rate must be positive" }
    require(channelCount > 0) { "channel count must be positive" }
    require(bitsPerSample == 16) { "only PCM16 WAV is supported" }

    // With the defaults, 48000 * 1 * 16 / 8 = 96000 bytes per second, and blockAlign is 2 bytes
    // per frame.
    val byteRate = sampleRateHz * channelCount * bitsPerSample / 8
    val blockAlign = channelCount * bitsPerSample / 8
    val stream = ByteArrayOutputStream(pcmBytes.size + 44)
    stream.writeAscii("RIFF")
    // RIFF size counts everything after this field: 36 header bytes plus the PCM data.
    stream.writeLittleEndianInt(pcmBytes.size + 36)
    stream.writeAscii("WAVE")
    stream.writeAscii("fmt ")
    // The fmt chunk is 16 bytes long, and format code 1 marks uncompressed PCM.
    stream.writeLittleEndianInt(16)
    stream.writeLittleEndianShort(1)
    stream.writeLittleEndianShort(channelCount)
    stream.writeLittleEndianInt(sampleRateHz)
    stream.writeLittleEndianInt(byteRate)
    stream.writeLittleEndianShort(blockAlign)
    stream.writeLittleEndianShort(bitsPerSample)
    stream.writeAscii("data")
    stream.writeLittleEndianInt(pcmBytes.size)
    stream.write(pcmBytes)
    return stream.toByteArray()
}

private fun ByteArrayOutputStream.writeAscii(value: String) {
    write(value.toByteArray(Charsets.US_ASCII))
}

private fun ByteArrayOutputStream.writeLittleEndianInt(value: Int) {
    // Lowest byte first, so 0x01020304 is written as 04 03 02 01. ushr keeps the shifts unsigned
    // for negative values.
    write(value and 0xff)
    write((value ushr 8) and 0xff)
    write((value ushr 16) and 0xff)
    write((value ushr 24) and 0xff)
}

private fun ByteArrayOutputStream.writeLittleEndianShort(value: Int) {
    // Only the low 16 bits are written. Higher bits of value are dropped.
    write(value and 0xff)
    write((value ushr 8) and 0xff)
}

/*
 * Records mono 16-bit PCM from the microphone on a worker thread into a temporary cache file, and
 * stop wraps the captured samples as a WAV voice upload. Call start first, then either stop or
 * cancel. Both end the session and release the AudioRecord. The caller thread and the worker share
 * the volatile flags, so the worker's loop, its error and its peak level stay visible to stop
 * after the join.
 */
package net.dalritec.android.feature.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import net.dalritec.android.core.model.MediaAssetMetadata

class AndroidVoiceMessageRecorder(
    private val context: Context,
) {
    /**
     * Set only after startRecording succeeds, and cleared by stop and cancel; elapsedMillis and
     * stop treat null as "not recording".
     */
    private var audioRecord: AudioRecord? = null
    private var outputFile: File? = null
    private var recordingThread: Thread? = null
    private var startedAtMillis = 0L

    @Volatile
    private var recording = false

    @Volatile
    private var recordingError: Throwable? = null

    /**
     * Raised by the worker for each buffer it reads; stop rejects recordings whose peak does not
     * exceed VoiceRecorderSilencePeakThreshold.
     */
    @Volatile
    private var peakAmplitude = 0

    @Throws(IOException::class)
    fun start() {
        // Ends any session already running, so a second start never leaks the earlier AudioRecord
        // or temp file.
        cancel()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Microphone permission denied.")
        }
        val minBufferSize =
            AudioRecord.getMinBufferSize(
                VoiceRecorderSampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        // getMinBufferSize returns a negative error code when the device does not support this
        // configuration.
        require(minBufferSize > 0) { "Voice recording input is unavailable." }

        val record =
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                VoiceRecorderSampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 2,
            )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            // The record is not stored in a field yet, so it must be released here because cancel
            // could not reach it.
            record.release()
            throw IllegalStateException("Voice recording input is unavailable.")
        }

        val file =
            try {
                createOutputFile()
            } catch (error: Exception) {
                record.release()
                throw error
            }
        // Fields are assigned only on success; if startRecording fails, the temp file is deleted,
        // state is left as cancel cleared it, and the throw inside onFailure leaves start.
        runCatching { record.startRecording() }
            .onSuccess {
                audioRecord = record
                outputFile = file
                startedAtMillis = SystemClock.elapsedRealtime()
                recording = true
                recordingError = null
                peakAmplitude = 0
                val thread =
                    Thread(
                        {
                            recordPcmToFile(
                                activeRecord = record,
                                file = file,
                                bufferSize = minBufferSize,
                            )
                        },
                        "dalritec-voice-recorder",
                    )
                thread.start()
                recordingThread = thread
            }
            .onFailure { error ->
                record.release()
                file.delete()
                throw IllegalStateException("Voice recording failed.", error)
            }
    }

    fun elapsedMillis(): Long {
        if (audioRecord == null || startedAtMillis <= 0L) return 0L
        val elapsed = SystemClock.elapsedRealtime() - startedAtMillis
        return elapsed.coerceAtLeast(0L)
    }

    fun stop(): MediaUploadInput {
        val record = audioRecord ?: throw IllegalStateException("Voice recording has not started.")
        val file = outputFile ?: throw IllegalStateException("Voice recording output is unavailable.")
        // The duration is at least 1, so a stop called straight after start still reports a
        // nonzero duration.
        val elapsedMillis = elapsedMillis().coerceAtLeast(1L)
        // Clearing the flag before record.stop lets the worker leave its loop, and any negative
        // read that follows is not counted as an error.
        recording = false
        val stopError = runCatching { record.stop() }.exceptionOrNull()
        // Waits at most 1.5 seconds for the worker to close the file before recordingError is
        // read.
        recordingThread?.join(1_500)
        val encodingError = recordingError
        record.release()
        audioRecord = null
        outputFile = null
        recordingThread = null
        startedAtMillis = 0L
        // A stop failure takes precedence over a worker failure as the cause; either one discards
        // the file.
        if (stopError != null || encodingError != null) {
            file.delete()
            throw IllegalStateException(
                "Voice recording is too short or failed.",
                stopError ?: encodingError,
            )
        }
        // The whole capture is held in memory: 48,000 samples at 2 bytes each is 96,000 bytes per
        // second, so 10 seconds comes to 960,000 bytes.
        val pcmBytes = file.readBytes()
        file.delete()
        require(pcmBytes.isNotEmpty()) { "Voice recording is empty." }
        require(peakAmplitude > VoiceRecorderSilencePeakThreshold) {
            "Voice recording did not capture audio."
        }
        return MediaUploadInput(
            kind = MediaUploadKind.Voice,
            filename = "voice-message-${System.currentTimeMillis()}.wav",
            mimeType = VoiceRecorderMimeType,
            bytes = buildPcm16WavBytes(pcmBytes),
            metadata =
                MediaAssetMetadata(
                    durationMillis = elapsedMillis,
                    codec = VoiceRecorderCodec,
                ),
        )
    }

    /**
     * Safe to call when idle, and errors from stopping are ignored; it waits only 500 ms for the
     * worker before releasing.
     */
    fun cancel() {
        recording = false
        audioRecord?.also { record ->
            runCatching { record.stop() }
            recordingThread?.join(500)
            record.release()
        }
        audioRecord = null
        outputFile?.delete()
        outputFile = null
        recordingThread = null
        startedAtMillis = 0L
        recordingError = null
        peakAmplitude = 0
    }

    fun release() {
        cancel()
    }

    private fun recordPcmToFile(
        activeRecord: AudioRecord,
        file: File,
        bufferSize: Int,
    ) {
        val buffer = ByteArray(bufferSize)
        try {
            file.outputStream().use { output ->
                while (recording) {
                    val bytesRead = activeRecord.read(buffer, 0, buffer.size)
                    // A read of zero bytes matches no branch, so the loop simply reads again.
                    when {
                        bytesRead > 0 -> {
                            peakAmplitude = maxOf(peakAmplitude, pcm16PeakAmplitude(buffer, bytesRead))
                            output.write(buffer, 0, bytesRead)
                        }
                        bytesRead < 0 -> {
                            // An error is stored only when recording was still wanted, so an error
                            // code read during shutdown does not fail the recording.
                            if (recording) {
                                recordingError = IllegalStateException("Voice recording failed ($bytesRead).")
                            }
                            recording = false
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            recordingError = error
            recording = false
        }
    }

    private fun createOutputFile(): File {
        val cacheDir = File(context.cacheDir, "voice-recordings").apply { mkdirs() }
        // createTempFile picks a unique name, so a leftover file from an earlier session cannot
        // collide with this one.
        return File.createTempFile("voice-message-", ".pcm", cacheDir)
    }
}

private const val VoiceRecorderSampleRateHz = 48_000
/**
 * stop rejects any recording whose loudest peak is at or below this value as silent.
 */
private const val VoiceRecorderSilencePeakThreshold = 128
private const val VoiceRecorderCodec = "opus"
private const val VoiceRecorderMimeType = "audio/wav"

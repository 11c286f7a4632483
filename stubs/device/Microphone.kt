// Stand-in for the device's microphone: Robolectric's AudioRecord reads silence, so a recording would be
// rejected as silent. This feeds every AudioRecord a steady 440 Hz tone as 16-bit little-endian PCM at
// the record's own sample rate and channel count (feature/media/AndroidVoiceMessageRecorder records 16-bit
// mono at 48 kHz with blocking read(byte[], offset, size)). Like a real microphone, a blocking read returns
// once that much audio has been "captured" in real time, counted from the record's first read.
// Installed through Robolectric's ShadowAudioRecord.setSourceProvider by DeviceStandIns.install().
package stubs.device

import android.media.AudioRecord
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

object Microphone {
    const val TONE_HZ = 440.0

    /** A quarter of full scale. */
    const val TONE_PEAK = 8192

    fun install() {
        val sources = Collections.synchronizedMap(WeakHashMap<AudioRecord, ToneSource>())
        ShadowAudioRecord.setSourceProvider { record ->
            sources.getOrPut(record) { ToneSource(record.sampleRate, record.channelCount) }
        }
    }
}

class ToneSource(private val sampleRate: Int, private val channels: Int) : ShadowAudioRecord.AudioRecordSource {
    private var startNanos = 0L
    private var framesRead = 0L

    @Synchronized
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val now = System.nanoTime()
        if (startNanos == 0L) startNanos = now
        val bytesPerFrame = 2 * channels
        var frames = (sizeInBytes / bytesPerFrame).toLong()
        val captured = (now - startNanos) * sampleRate / 1_000_000_000L
        if (isBlocking) {
            val dueNanos = startNanos + (framesRead + frames) * 1_000_000_000L / sampleRate
            if (dueNanos > now) Thread.sleep((dueNanos - now) / 1_000_000L, ((dueNanos - now) % 1_000_000L).toInt())
        } else {
            frames = minOf(frames, (captured - framesRead).coerceAtLeast(0))
        }
        var at = offsetInBytes
        repeat(frames.toInt()) { i ->
            val t = (framesRead + i).toDouble() / sampleRate
            val sample = (sin(2 * PI * Microphone.TONE_HZ * t) * Microphone.TONE_PEAK).roundToInt()
            repeat(channels) {
                audioData[at++] = (sample and 0xff).toByte()
                audioData[at++] = (sample shr 8 and 0xff).toByte()
            }
        }
        framesRead += frames
        return (frames * bytesPerFrame).toInt()
    }
}

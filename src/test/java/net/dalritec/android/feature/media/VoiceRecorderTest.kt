/*
 * Tests two pure helpers used by voice recording. buildPcm16WavBytes puts a 44-byte little-endian
 * WAVE header in front of raw 16-bit PCM, and pcm16PeakAmplitude finds the largest absolute sample
 * in a byte buffer. Header fields are read back at their fixed offsets through a little-endian
 * ByteBuffer.
 */
package net.dalritec.android.feature.media

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class VoiceRecorderTest {
    /**
     * Reads the four-byte ASCII chunk tag that starts at from.
     */
    private fun ascii(bytes: ByteArray, from: Int) = String(bytes, from, 4, Charsets.US_ASCII)

    @Test
    fun pcmIsWrappedInAWaveHeader() {
        val pcm = byteArrayOf(1, 2, 3, 4, 5, 6)
        val wav = buildPcm16WavBytes(pcm)
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + pcm.size, wav.size)
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(0, 8, 12, 36).map { ascii(wav, it) })
        // The RIFF size counts everything after the first 8 bytes: 36 + 6 = 42.
        assertEquals(36 + pcm.size, header.getInt(4))
        assertEquals(16, header.getInt(16))
        assertEquals(listOf(1, 1), listOf(header.getShort(20).toInt(), header.getShort(22).toInt()))
        // The defaults are mono at 48 kHz, so the byte rate is 48000 × 1 channel × 2 bytes = 96000
        // and the block align is 2.
        assertEquals(listOf(48_000, 96_000), listOf(header.getInt(24), header.getInt(28)))
        assertEquals(listOf(2, 16), listOf(header.getShort(32).toInt(), header.getShort(34).toInt()))
        assertEquals(pcm.size, header.getInt(40))
        assertArrayEquals(pcm, wav.copyOfRange(44, wav.size))

        val stereo = ByteBuffer.wrap(buildPcm16WavBytes(ByteArray(0), sampleRateHz = 8_000, channelCount = 2)).order(ByteOrder.LITTLE_ENDIAN)
        // Stereo at 8 kHz gives 8000 × 2 × 2 = 32000 bytes per second and 4 bytes per frame.
        assertEquals(listOf(32_000, 4), listOf(stereo.getInt(28), stereo.getShort(32).toInt()))
        // Only 16-bit samples and a positive rate are accepted.
        assertThrows(IllegalArgumentException::class.java) { buildPcm16WavBytes(pcm, bitsPerSample = 8) }
        assertThrows(IllegalArgumentException::class.java) { buildPcm16WavBytes(pcm, sampleRateHz = 0) }
    }

    @Test
    fun peakAmplitudeDecidesSilence() {
        fun peak(vararg bytes: Int, length: Int = bytes.size) = pcm16PeakAmplitude(ByteArray(bytes.size) { bytes[it].toByte() }, length)
        // Samples are signed little-endian, so 0x8000 is -32768. Its magnitude of 32768 does not
        // fit a Short, so the result is an Int.
        assertEquals(32_768, peak(0x00, 0x80))
        // 0x0010 is 16 and 0x7fff is 32767, and the larger one wins.
        assertEquals(32_767, peak(0x10, 0x00, 0xff, 0x7f))
        // 0xffff is -1, so the magnitude is 1.
        assertEquals(1, peak(0xff, 0xff))
        // 128 is still silence for the recorder (it needs more than 128).
        assertEquals(128, peak(0x80, 0x00))
        // A trailing odd byte is ignored.
        assertEquals(0, peak(0x00, 0x00, 0xff))
        // length limits the bytes read, which leaves one whole zero sample.
        assertEquals(0, peak(0x00, 0x00, 0xff, 0x7f, length = 3))
        // A length beyond the array is clipped to its size.
        assertEquals(32_767, peak(0xff, 0x7f, length = 99))
        // An empty buffer gives 0.
        assertEquals(0, peak())
    }
}

// Stand-in for the device's speaker: Robolectric's MediaPlayer plays nothing it has not been told about
// ("Don't know what to do with dataSource ... addMediaInfo()"). For every file the app plays, this reads the
// file's real length from its WAV header (the "data" chunk's size over the "fmt " chunk's byte rate), so the
// shadow player plays for that long on the main looper's clock and then completes; a file that is not WAV
// fails as the player's data source. It also keeps the players the app made, so the start can print what
// plays and where (playbacks()). Installed through ShadowMediaPlayer.setMediaInfoProvider and
// setCreateListener by DeviceStandIns.install().
package stubs.device

import android.media.MediaPlayer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object Speaker {
    /** What one player of the app is doing: its file's name, its state, its position and length. */
    data class Playback(val name: String, val state: ShadowMediaPlayer.State, val positionMillis: Int, val durationMillis: Int)

    private val players = Collections.synchronizedMap(WeakHashMap<MediaPlayer, ShadowMediaPlayer>())

    /** DataSource keeps the path it was made from, and shows it to nobody. */
    private val sourcePath = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }

    private fun fileOf(source: DataSource) = File(sourcePath.get(source) as String)

    fun install() {
        players.clear()
        ShadowMediaPlayer.setCreateListener { player, shadow -> players[player] = shadow }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            ShadowMediaPlayer.MediaInfo(wavMillis(fileOf(source)), 0)
        }
    }

    /** The players that have a file and are not released. Call it on the main thread. */
    fun playbacks(): List<Playback> = synchronized(players) { players.toList() }.mapNotNull { (player, shadow) ->
        val source = shadow.dataSource ?: return@mapNotNull null
        if (shadow.state == ShadowMediaPlayer.State.END) return@mapNotNull null
        Playback(fileOf(source).name, shadow.state, player.currentPosition, shadow.durationRaw)
    }

    /** The length of the WAV file's audio in milliseconds. */
    fun wavMillis(file: File): Int {
        val bytes = file.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        fun text(at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
        if (bytes.size < 12 || text(0) != "RIFF" || text(8) != "WAVE") throw IOException("${file.name} is not a WAV file")
        var at = 12
        var byteRate = 0L
        while (at + 8 <= bytes.size) {
            val size = header.getInt(at + 4).toLong() and 0xffffffffL
            when (text(at)) {
                // fmt: format (2 bytes), channels (2), sample rate (4), byte rate (4), ...
                "fmt " -> byteRate = header.getInt(at + 16).toLong() and 0xffffffffL
                "data" -> if (byteRate > 0) return (minOf(size, bytes.size - at - 8L) * 1000 / byteRate).toInt()
            }
            at += 8 + size.toInt() + (size and 1L).toInt()
        }
        throw IOException("${file.name} has no WAV audio")
    }
}

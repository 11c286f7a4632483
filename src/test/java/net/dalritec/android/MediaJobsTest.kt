/*
 * Robolectric Compose tests for attachments: photos, files and voice messages sent through a
 * thread's composer, plus clearing the media cache from settings. `signInAndOpenChat` opens a
 * direct chat with one peer. `pick` answers the system picker through the activity shadow with a
 * file written to the cache directory. `sendAndReadLastMessage` presses send and waits for the
 * gateway to log a new message post. It then reads that message as the peer, so the asset can be
 * inspected through `asset`. Voice tests drive `ShadowAudioRecord`, and one replaces its sample
 * source with silence.
 */
package net.dalritec.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import stubs.device.ToneSource

/** M1-M4: attachments through the thread's composer and the settings screen, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    /**
     * Both accounts and the chat are created lazily; reading `chatId` creates the peer, `me` and
     * the direct chat in that order.
     */
    private val me by lazy { TestGateway.createAccount("Mila") }
    private val peer by lazy { TestGateway.createAccount("Petr") }
    private val chatId by lazy { TestGateway.directChat(peer, me) }


    /**
     * Reading `chatId` before sign-in makes sure the chat exists when the list first loads.
     */
    private fun signInAndOpenChat() {
        compose.waitForText("Вход")
        check(chatId.isNotEmpty())
        compose.signIn(me)
        compose.waitFor { compose.hasTag("conversation-row-$chatId") }
        compose.onNodeWithTag("conversation-row-$chatId").performClick()
        compose.waitFor { compose.hasTag("composer-attachments") }
    }

    /** Answers the system picker that the menu item opened with [file]. */
    private fun pick(menuItem: String, file: File) {
        // The menu item launches a picker activity for result; Robolectric only records it, so the
        // test replies on its behalf.
        compose.onNodeWithTag("composer-attachments").performClick()
        compose.onNodeWithTag(menuItem).performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // The picker request the menu item started, whose intent the reply must match.
        val request = activity.nextStartedActivityForResult
        // Replies to that request with success and the file's URI, as a picker would.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    private fun sendAndReadLastMessage(): JsonObject {
        compose.waitFor { compose.hasText("Готово к отправке") }
        // Counts successful posts to this chat; comparing counts before and after the click finds
        // the new send, whatever earlier posts exist.
        val posts = { gatewayLog().count { it.startsWith("POST /v1/chats/$chatId/messages -> 200") } }
        val sent = posts()
        compose.onNodeWithTag("composer-send").performClick()
        compose.waitFor { posts() > sent }
        // Read as the peer, so the check covers what the recipient receives; the last message is
        // the one just sent.
        return TestGateway.call("GET", "/v1/chats/$chatId/messages", token = peer.accessToken)
            .getValue("messages").jsonArray.last().jsonObject
    }

    /**
     * Expects exactly one attachment; `single` fails on zero or several.
     */
    private fun JsonObject.mediaId() = getValue("attachments").jsonArray.single().jsonObject.getValue("media_id").jsonPrimitive.content

    /**
     * Asset lookup is scoped by the conversation id passed as a query parameter.
     */
    private fun asset(mediaId: String) = TestGateway.call("GET", "/v1/media/assets/$mediaId?conversation_id=$chatId", token = peer.accessToken)

    /**
     * Matches any node whose test tag begins with the prefix, for tags that end in an id the test
     * doesn't know.
     */
    private fun tagStartsWith(prefix: String) =
        SemanticsMatcher("tag starts with $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    private fun gatewayLog() = TestGateway.server.log()

    /**
     * Creates parent folders first, so names like "message-audio/attachment-1.wav" work.
     */
    private fun cacheFile(name: String, bytes: ByteArray) =
        File(compose.activity.cacheDir, name).apply { parentFile?.mkdirs(); writeBytes(bytes) }

    @Test
    fun photoIsCompressedUploadedSentAndOpensFullView() {
        signInAndOpenChat()
        // A 2400x1200 camera JPEG stored sideways: EXIF says "rotate 90".
        val photo = File(compose.activity.cacheDir, "IMG_0001.jpg")
        ImageIO.write(BufferedImage(2400, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        // The orientation tag means the picture is displayed rotated a quarter turn, so upright it
        // is 1200 wide and 2400 tall.
        ExifInterface(photo).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        val uploadsBefore = gatewayLog().size

        pick("composer-attach-photo", photo)
        val mediaId = sendAndReadLastMessage().mediaId()

        // Each log line loses its " -> status" part and has its upload id replaced with "{id}".
        // Only upload and chat-post requests are kept, so the assert checks both the order and the
        // count of these calls.
        val calls = gatewayLog().drop(uploadsBefore).map { it.substringBefore(" -> ").replace(Regex("upl_[A-Za-z0-9_-]+"), "{id}") }
            .filter { it.startsWith("POST /v1/uploads") || it.startsWith("PUT /v1/uploads") || it.startsWith("POST /v1/chats/") }
        assertEquals(listOf("POST /v1/uploads", "PUT /v1/uploads/{id}/binary", "POST /v1/uploads/{id}/finalize", "POST /v1/chats/$chatId/messages"), calls)
        val stored = asset(mediaId)
        val metadata = stored.getValue("metadata").jsonObject
        assertEquals("image/jpeg", stored.getValue("mime_type").jsonPrimitive.content)
        // Turned upright and scaled to the 1600 px long side.
        assertEquals(800 to 1600, metadata.getValue("width").jsonPrimitive.int to metadata.getValue("height").jsonPrimitive.int)
        assertEquals("IMG_0001.jpg", stored.getValue("filename").jsonPrimitive.content)

        compose.waitFor { compose.hasTag("photo-attachment-$mediaId") }
        compose.onNodeWithTag("photo-attachment-$mediaId").performClick()
        compose.waitFor { compose.hasTag("photo-attachment-viewer-image-$mediaId") }
    }

    @Test
    fun onlySafeFilesAreSentAndOpenInTheViewer() {
        // A text message posted before sign-in, so the thread already has a message to edit later.
        val note = TestGateway.call("POST", "/v1/chats/$chatId/messages", """{"body":"notes","idempotency_key":"k${System.nanoTime()}"}""", me.accessToken)["message_id"]!!.jsonPrimitive.content
        signInAndOpenChat()
        val before = gatewayLog().size
        // An .exe file is refused in the app before any upload is created.
        pick("composer-attach-file", cacheFile("setup.exe", byteArrayOf(0x4d, 0x5a, 0, 0)))
        compose.waitForText("file extension is not allowed")
        assertFalse(gatewayLog().drop(before).any { it.startsWith("POST /v1/uploads ") })
        // The refused attachment has to be removed before another file can be picked.
        compose.onNode(tagStartsWith("composer-attachment-remove-")).performClick()

        pick("composer-attach-file", cacheFile("Report.PDF", "%PDF-1.4 report".toByteArray()))
        // An edit made meanwhile sends no attachment, so the ready file stays for the next send.
        compose.waitFor { compose.hasText("Готово к отправке") }
        // Starts an edit of the earlier message while the PDF waits as ready.
        compose.onNodeWithTag("message-$note").performClick()
        compose.onNodeWithTag("message-action-edit").performClick()
        compose.onNodeWithTag("composer-input").performTextReplacement("notes fixed")
        compose.onNodeWithTag("composer-send").performClick()
        compose.waitFor { compose.onAllNodes(hasText("notes fixed") and hasTestTag("message-$note")).fetchSemanticsNodes().isNotEmpty() }
        // Send is disabled for a moment after the edit; waiting keeps the next click from being
        // lost.
        compose.waitUntilEnabled("composer-send")
        val mediaId = sendAndReadLastMessage().mediaId()
        // The upper-case ".PDF" name is stored with the PDF MIME type.
        assertEquals("application/pdf", asset(mediaId).getValue("mime_type").jsonPrimitive.content)

        // The message shows the file's details from the gateway, not its asset id.
        val details = hasAnyAncestor(hasTestTag("message-attachment-$mediaId"))
        // The file name must appear inside the attachment's own node, not just anywhere on screen.
        compose.waitFor {
            compose.onAllNodes(hasText("Report.PDF") and details, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithTag("message-attachment-open-$mediaId").performClick()
        // Opening the file starts an external view intent instead of an in-app screen.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The query is stripped to compare the path, and the conversation id is checked separately
        // below.
        assertEquals("https://gateway.example/v1/media/assets/$mediaId/binary", view.data!!.buildUpon().clearQuery().build().toString())
        assertEquals(chatId, view.data!!.getQueryParameter("conversation_id"))
    }

    @Test
    fun voiceMessageIsRecordedSentPlayedCancelledAndSilenceRejected() {
        // Granting the permission lets recording start without a permission prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signInAndOpenChat()
        val recordings = File(compose.activity.cacheDir, "voice-recordings")

        compose.onNodeWithTag("composer-record-voice").performClick()
        compose.waitFor { compose.hasTag("composer-stop-voice-recording") }
        // Lets the recorder run briefly in real time so the recording has some length.
        Thread.sleep(400)
        compose.onNodeWithTag("composer-stop-voice-recording").performClick()
        val mediaId = sendAndReadLastMessage().mediaId()
        val stored = asset(mediaId)
        assertEquals("audio/wav", stored.getValue("mime_type").jsonPrimitive.content)
        // The stored asset has MIME type audio/wav, while its metadata records the codec as opus.
        assertEquals("opus", stored.getValue("metadata").jsonObject.getValue("codec").jsonPrimitive.content)

        compose.waitFor { compose.hasTag("audio-attachment-play-$mediaId") }
        compose.onNodeWithTag("audio-attachment-play-$mediaId").performClick()
        compose.waitFor { compose.onAllNodesWithContentDescription("Пауза").fetchSemanticsNodes().isNotEmpty() }
        // The speaker plays the recording for its length, then the play button is back.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        compose.waitFor { compose.onAllNodesWithContentDescription("Воспроизвести").fetchSemanticsNodes().isNotEmpty() }

        // Cancel: the recording's file is deleted and nothing is added.
        compose.onNodeWithTag("composer-record-voice").performClick()
        compose.waitFor { compose.hasTag("composer-cancel-voice-recording") }
        // While this second recording runs, the folder holds exactly one file; after cancelling it
        // holds none.
        assertEquals(1, recordings.listFiles()!!.size)
        compose.onNodeWithTag("composer-cancel-voice-recording").performClick()
        compose.waitFor { !compose.hasTag("composer-voice-recording") }
        assertEquals(0, recordings.listFiles()!!.size)

        // A microphone that hears nothing: the recording is rejected.
        ShadowAudioRecord.setSourceProvider { record ->
            val tone = ToneSource(record.sampleRate, record.channelCount)
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Delegates to `ToneSource` for the normal read length, then zeroes every byte
                 * read, so the recorder gets silence.
                 */
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                    tone.readInByteArray(audioData, offsetInBytes, sizeInBytes, isBlocking).also { audioData.fill(0, offsetInBytes, offsetInBytes + it) }
            }
        }
        // Upload creations are counted before recording; the count must be unchanged after the
        // silent recording is refused.
        val uploads = gatewayLog().count { it.startsWith("POST /v1/uploads ") }
        compose.onNodeWithTag("composer-record-voice").performClick()
        compose.waitFor { compose.hasTag("composer-stop-voice-recording") }
        Thread.sleep(300)
        compose.onNodeWithTag("composer-stop-voice-recording").performClick()
        compose.waitForText("Voice recording did not capture audio.")
        assertEquals(uploads, gatewayLog().count { it.startsWith("POST /v1/uploads ") })
    }

    @Test
    fun settingsClearTheLocalMediaCache() {
        compose.waitForText("Вход")
        check(chatId.isNotEmpty())
        compose.signIn(me)
        compose.waitFor { compose.hasTag("conversation-row-$chatId") }
        // A file placed in the message-audio cache folder; clearing must delete it too.
        val audio = cacheFile("message-audio/attachment-1.wav", ByteArray(64))
        // Files the media cache already holds after sign-in; the test needs at least one so it
        // checks that real entries get deleted.
        val cached = File(compose.activity.cacheDir, "media-binary-cache").walk().filter { it.isFile }.toList()
        assertTrue(cached.isNotEmpty())

        compose.onNodeWithTag("conversations-more").performClick()
        compose.onNodeWithTag("conversations-open-settings").performClick()
        compose.waitFor { compose.hasTag("profile-clear-media-cache") }
        compose.onNodeWithTag("profile-clear-media-cache").performScrollTo().performClick()
        compose.waitForText("Кэш медиа очищен.")
        assertFalse(audio.exists())
        // Every file in the list, along with the audio file, must be gone after clearing.
        assertTrue(cached.none { it.exists() })
    }
}

/*
 * Runs MediaRepository over a real GatewayMediaGateway, GatewayApi and HTTP client against a
 * MockWebServer whose dispatcher scripts the upload flow. The flow is: initiate with POST
 * /v1/uploads, PUT the bytes to the returned binary URL, POST finalize, then GET the asset while
 * it is still processing. Mutable fields shape the replies for each test: extra JSON appended to
 * initiate or finalize, the finalize status, and a queue of asset statuses consumed one per GET.
 * Sleeps are recorded instead of performed, so poll intervals are asserted as numbers.
 */
package net.dalritec.android.feature.media

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.dalritec.android.core.model.MediaAssetMetadata
import java.util.Base64
import net.dalritec.android.core.network.AuthInterceptor
import net.dalritec.android.core.network.GatewayApi
import net.dalritec.android.core.network.GatewayHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** MediaRepository over GatewayApi, as the app joins them, against a scripted gateway. */
class MediaRepositoryTest {
    private val server = MockWebServer()
    /**
     * One status is removed from the front per asset GET. removeFirst throws if the queue is
     * empty.
     */
    private val assetStatuses = ArrayDeque<String>()
    /**
     * Raw JSON text spliced in before the closing brace, so any non-empty value must start with a
     * comma.
     */
    private var initiateExtra = ""
    private var finalizeStatus = "ready"
    private var finalizeExtra = ""
    private val sleeps = mutableListOf<Long>()

    init {
        server.dispatcher = object : Dispatcher() {
            // Replies are keyed on method plus path, and any other request is answered as an asset
            // read. The initiate reply gives the method as padded lower-case put, yet the routing
            // shows the client still sends PUT.
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(
                when (request.method + " " + request.path) {
                    "POST /v1/uploads" -> """{"upload_id":"upl_1","kind":"photo","declared_size_bytes":3,"max_size_bytes":99,
                        "binary_upload_url":"/v1/uploads/upl_1/binary","binary_upload_method":" put ","created_at":"t"$initiateExtra}"""
                    "PUT /v1/uploads/upl_1/binary" -> """{"size_bytes":3,"mime_type":"${request.getHeader("Content-Type")}"}"""
                    "POST /v1/uploads/upl_1/finalize" -> """{"upload_id":"upl_1","asset_id":"ast_1","kind":"photo","status":"$finalizeStatus",
                        "size_bytes":3,"mime_type":"image/png","finalized_at":"t"$finalizeExtra}"""
                    else -> asset(assetStatuses.removeFirst())
                },
            )
        }
    }

    /**
     * A failed asset carries error_code virus, which appears in the repository's error message.
     */
    private fun asset(status: String) = """{"asset_id":"ast_1","kind":"photo","status":"$status","size_bytes":3,"mime_type":"image/png",
        "error_code":${if (status == "failed") "\"virus\"" else "null"},"uploaded_at":"t","updated_at":"t"}"""

    /**
     * Each call builds a fresh repository. pollAttempts and the 700 ms interval are passed
     * through, and sleep only records the value.
     */
    private fun repository(pollAttempts: Int = 12) = MediaRepository(
        gateway = GatewayMediaGateway(GatewayApi(GatewayHttpClient(baseUrl = server.url("/").toString(), authInterceptor = AuthInterceptor { token }))),
        pollAttempts = pollAttempts,
        pollIntervalMillis = 700,
        sleep = { sleeps += it },
    )

    /**
     * A three-part token whose payload carries sub, sid and an expiry one hour from now.
     */
    private val token = "h." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("""{"sub":"usr_a","sid":"s1","exp":${System.currentTimeMillis() / 1000 + 3600}}""".toByteArray()) + ".s"
    /**
     * Three bytes, matching the size_bytes of 3 in every scripted reply.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e)
    private fun photo(width: Int? = 4, height: Int? = 3) =
        MediaUploadInput(MediaUploadKind.Photo, "a.png", "image/png", png, MediaAssetMetadata(width = width, height = height))

    /**
     * Counts requests already taken, so requests() takes exactly the new ones and takeRequest
     * never waits for one that will not come.
     */
    private var taken = 0
    private fun requests() = List(server.requestCount - taken) { server.takeRequest() }.also { taken += it.size }
    /**
     * Parses the JSON body of the one finalize request in the batch, and fails if there is not
     * exactly one.
     */
    private fun finalizeBody(requests: List<RecordedRequest>) =
        Json.parseToJsonElement(requests.single { it.path!!.endsWith("/finalize") }.body.readUtf8()).jsonObject

    @After
    fun stop() = server.shutdown()

    @Test
    fun eachKindIsNormalisedBeforeAnyRequest() {
        val repository = repository()
        // Photos need a positive width and height, non-empty bytes and an image type. Voice
        // rejects a video type and files reject .exe. All of these throw before any request, as
        // the zero count below confirms.
        assertThrows(IllegalArgumentException::class.java) { repository.uploadAttachment(photo(height = null)) }
        assertThrows(IllegalArgumentException::class.java) { repository.uploadAttachment(photo(width = 0)) }
        assertThrows(IllegalArgumentException::class.java) { repository.uploadAttachment(photo().copy(bytes = ByteArray(0))) }
        assertThrows(IllegalArgumentException::class.java) { repository.uploadAttachment(photo().copy(filename = "a.txt", mimeType = "text/plain", bytes = "abc".toByteArray())) }
        assertThrows(IllegalArgumentException::class.java) {
            repository.uploadAttachment(MediaUploadInput(MediaUploadKind.Voice, "v.wav", "video/mp4", png))
        }
        assertThrows(IllegalArgumentException::class.java) {
            repository.uploadAttachment(MediaUploadInput(MediaUploadKind.File, "run.exe", "application/octet-stream", png))
        }
        assertEquals(0, server.requestCount)

        // Voice with an empty declared type and a pcm codec is accepted. The leaf name is kept,
        // the bytes go up as audio/mp4, and finalize says opus whatever codec was given.
        repository.uploadAttachment(MediaUploadInput(MediaUploadKind.Voice, "dir/v.wav", "", png, MediaAssetMetadata(durationMillis = 900, codec = "pcm")))
        val voice = requests()
        // Index 1 is the PUT. Parameters after the semicolon are ignored.
        assertEquals("audio/mp4", voice[1].getHeader("Content-Type")!!.substringBefore(";"))
        val voiceFinalize = finalizeBody(voice)
        assertEquals("opus", voiceFinalize.getValue("metadata").jsonObject.getValue("codec").jsonPrimitive.content)
        assertEquals("v.wav", voiceFinalize.getValue("filename").jsonPrimitive.content)

        // A generic declared type for a PDF becomes application/pdf, and the image width is
        // dropped from a file's metadata.
        repository.uploadAttachment(MediaUploadInput(MediaUploadKind.File, "Report.PDF", "application/octet-stream", png, MediaAssetMetadata(width = 9)))
        val file = finalizeBody(requests())
        assertEquals("application/pdf", file.getValue("mime_type").jsonPrimitive.content)
        assertEquals(null, file["metadata"]?.jsonObject?.get("width"))
    }

    @Test
    fun finalizeIsPolledUntilTheAssetIsReadyFailsOrTimesOut() {
        // Finalize reports processing, so polling runs: processing, then an empty status, then
        // READY, which is read as ready regardless of case.
        finalizeStatus = "processing"
        assetStatuses += listOf("processing", "", "READY")
        assertEquals("ready", repository().uploadAttachment(photo()).status)
        // Two sleeps for three GETs, so the first status check is not preceded by a sleep.
        assertEquals(listOf(700L, 700L), sleeps)
        assertEquals(listOf("POST", "PUT", "POST", "GET", "GET", "GET"), requests().map { it.method })

        // The second GET reports failed, and the error code is quoted in the message.
        assetStatuses += listOf("processing", "failed")
        assertEquals("Media processing failed (virus).", assertThrows(IllegalStateException::class.java) { repository().uploadAttachment(photo()) }.message)

        sleeps.clear()
        assetStatuses += listOf("processing", "")
        // With two attempts, neither status is ready. After one sleep it gives up, and the message
        // says processing although the last GET returned an empty status.
        assertEquals("Media processing timed out (processing).", assertThrows(IllegalStateException::class.java) { repository(pollAttempts = 2).uploadAttachment(photo()) }.message)
        assertEquals(listOf(700L), sleeps)

        // Not ready yet with polling switched off still gets one status check.
        requests()
        assetStatuses += "ready"
        repository(pollAttempts = 0).uploadAttachment(photo())
        assertEquals(1, requests().count { it.method == "GET" })
    }

    @Test
    fun mediaResponsesCarryingStorageKeysAreRefused() {
        // Finalize metadata carrying object_key fails decoding.
        finalizeExtra = ""","metadata":{"thumbnail":{"object_key":"raw/ast_1"}}"""
        assertThrows(SerializationException::class.java) { repository().uploadAttachment(photo()) }
        // POST, PUT and finalize all happened before the refusal.
        assertEquals(3, requests().size)

        finalizeExtra = ""
        // The initiate reply gains a bucket field.
        initiateExtra = ""","bucket":"media-private""""
        assertThrows(SerializationException::class.java) { repository().uploadAttachment(photo()) }
        // Refused before the bytes go anywhere.
        assertEquals(listOf("POST"), requests().map { it.method })

        initiateExtra = ""
        finalizeStatus = "processing"
        // The status text closes its own quote, so the asset reply gains a storage_path field, and
        // the polled GET is refused too.
        assetStatuses += """ready","storage_path":"/srv/ast_1"""
        assertThrows(SerializationException::class.java) { repository().uploadAttachment(photo()) }
    }
}

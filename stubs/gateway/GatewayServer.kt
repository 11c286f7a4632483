// Stand-in for the app's gateway server (https://gateway.example), which can't be had here: the
// transport. It serves the HTTP API and the realtime WebSocket over TLS on 127.0.0.1:443 with
// okhttp's MockWebServer, using a certificate for gateway.example made with okhttp-tls, and routes
// each request to GatewayState. So that the app reaches it with no change, it writes into
// `gateway.dir` (default target/gateway) a hosts file mapping gateway.example to 127.0.0.1 (for
// -Djdk.net.hosts.file) and truststore.p12 (password "changeit", for -Djavax.net.ssl.trustStore).
// The certificates are kept there as PEM (ca.pem, gateway.pem) so later starts reuse them.
// Run on its own with `main` (log to stdout), or in-process with GatewayServer().start().
package stubs.gateway

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

const val GATEWAY_HOST = "gateway.example"

class GatewayServer(
    val dir: File = File(System.getProperty("gateway.dir", "target/gateway")),
    private val port: Int = Integer.getInteger("gateway.port", 443),
    private val echo: Boolean = false,
    accessTokenSeconds: Long = java.lang.Long.getLong("gateway.accessTokenSeconds", 900),
) : AutoCloseable {
    private val lines = CopyOnWriteArrayList<String>()
    internal val realtime = Realtime(::log)
    internal val state = GatewayState(::log, realtime::publish, accessTokenSeconds)
    private val server = MockWebServer()
    private val routes = ArrayList<Route>()

    val hostsFile get() = File(dir, "hosts")
    val trustStoreFile get() = File(dir, "truststore.p12")

    /** The port it listens on (443 unless `gateway.port` or the constructor says otherwise). */
    val listeningPort: Int get() = server.port

    /** Every line the gateway logged, oldest first. */
    fun log(): List<String> = lines.toList()

    /** The last confirmation code "mailed" to [email], read from the log. */
    fun confirmationCode(email: String): String? =
        lines.lastOrNull { it.startsWith("mail to ${email.trim()}:", ignoreCase = true) }
            ?.let { Regex("confirmation code (\\d{6})").find(it)?.groupValues?.get(1) }

    /** Writes hosts and trust store, then listens; returns once connections are accepted. */
    fun start(): GatewayServer {
        val (ca, leaf) = certificates()
        writeAtomically(hostsFile) { it.writeText("$LOOPBACK $GATEWAY_HOST\n$LOOPBACK localhost\n") }
        writeAtomically(trustStoreFile) { file ->
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("gateway-ca", ca.certificate)
            store.setCertificateEntry(GATEWAY_HOST, leaf.certificate)
            file.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        }
        val tls = HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build()
        server.useHttps(tls.sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        log("listening on https://$GATEWAY_HOST:${server.port} ($LOOPBACK); files in ${dir.absolutePath}")
        return this
    }

    override fun close() {
        realtime.closeAll()
        server.shutdown()
        log("stopped")
    }

    fun stop() = close()

    private fun log(line: String) {
        lines += line
        if (echo) {
            println("[gateway] $line")
            System.out.flush()
        }
    }

    // ---------------------------------------------------------------- certificates and files

    /** The CA and the gateway.example certificate: read from the PEM files, or made once and saved. */
    private fun certificates(): Pair<HeldCertificate, HeldCertificate> {
        dir.mkdirs()
        val caFile = File(dir, "ca.pem")
        val leafFile = File(dir, "gateway.pem")
        if (caFile.isFile && leafFile.isFile) {
            return HeldCertificate.decode(caFile.readText()) to HeldCertificate.decode(leafFile.readText())
        }
        val ca = HeldCertificate.Builder().commonName("Gateway stand-in CA").certificateAuthority(0).rsa2048()
            .duration(3650, TimeUnit.DAYS).build()
        val leaf = HeldCertificate.Builder().commonName(GATEWAY_HOST).addSubjectAlternativeName(GATEWAY_HOST)
            .signedBy(ca).rsa2048().duration(3650, TimeUnit.DAYS).build()
        writeAtomically(caFile) { it.writeText(ca.certificatePem() + ca.privateKeyPkcs8Pem()) }
        writeAtomically(leafFile) { it.writeText(leaf.certificatePem() + leaf.privateKeyPkcs8Pem()) }
        log("made a certificate for $GATEWAY_HOST in ${leafFile.absolutePath}")
        return ca to leaf
    }

    private fun writeAtomically(target: File, write: (File) -> Unit) {
        val temp = File(target.parentFile, ".${target.name}.tmp")
        write(temp)
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    // ---------------------------------------------------------------- requests

    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handle: (Call) -> Any)

    private class Call(val request: RecordedRequest, val params: List<String>, val query: Map<String, String>, val body: ByteArray) {
        var me = ""
        var sid = ""
        val json: JsonObject by lazy {
            if (body.isEmpty()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrElse { bad() }
        }
        fun param(i: Int) = params[i]
    }

    private class Raw(val blob: Blob)

    private fun handle(request: RecordedRequest): MockResponse {
        // MockWebServer queues every request for takeRequest(); nothing reads them here, so drop them.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val method = request.method.orEmpty()
        val target = request.path.orEmpty()
        var status = 500
        val response = try {
            route(request).also { status = it.first }.second
        } catch (e: ApiError) {
            status = e.status
            jsonResponse(e.status, obj("error" to e.code))
        } catch (e: Exception) {
            log("error on $method $target: ${e.stackTraceToString()}")
            jsonResponse(500, obj("error" to "internal_error"))
        }
        log("$method $target -> $status")
        return response
    }

    private fun route(request: RecordedRequest): Pair<Int, MockResponse> {
        val target = request.path.orEmpty()
        val segments = target.substringBefore('?').removePrefix("/").split('/')
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val matching = routes.filter { r -> r.parts.size == segments.size && r.parts.zip(segments).all { (p, s) -> p == "*" || p == s } }
        if (matching.isEmpty()) notFound()
        val route = matching.firstOrNull { it.method == request.method } ?: fail(405, "method_not_allowed")
        val params = route.parts.zip(segments).filter { it.first == "*" }.map { it.second }
        val call = Call(request, params, query, request.body.readByteArray())
        val result = synchronized(state) {
            if (route.auth) {
                val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
                val (me, sid) = token?.let(state::authenticate) ?: fail(401, "unauthorized")
                call.me = me
                call.sid = sid
            }
            route.handle(call)
        }
        return when (result) {
            is MockResponse -> 101 to result
            is Raw -> 200 to MockResponse().setResponseCode(200).setHeader("Content-Type", result.blob.mimeType)
                .setBody(Buffer().write(result.blob.bytes))
            is JsonElement -> 200 to jsonResponse(200, result)
            else -> error("unexpected handler result $result")
        }
    }

    private fun jsonResponse(status: Int, body: JsonElement) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun on(method: String, path: String, auth: Boolean = true, handle: (Call) -> Any) {
        routes += Route(method, path.removePrefix("/").split('/').map { if (it.startsWith("{")) "*" else it }, auth, handle)
    }

    /** The "avatar" part of a multipart/form-data body. */
    private fun avatarPart(call: Call): Blob {
        val boundary = call.request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: bad()
        MultipartReader(Buffer().write(call.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (Regex("(^|;)\\s*name=\"avatar\"").containsMatchIn(disposition)) {
                    val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    return Blob(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream", filename)
                }
            }
        }
        bad()
    }

    init {
        // accounts
        on("POST", "/v1/auth/register", auth = false) { state.register(it.json) }
        on("POST", "/v1/auth/register/resend", auth = false) { state.resendCode(it.json) }
        on("POST", "/v1/auth/register/confirm", auth = false) { state.confirm(it.json) }
        on("POST", "/v1/auth/login", auth = false) { state.login(it.json) }
        on("POST", "/v1/auth/refresh", auth = false) { state.refresh(it.json) }
        on("POST", "/v1/auth/logout", auth = false) { call ->
            val sid = state.logout(call.json)
            sid?.let(realtime::closeSession)
            obj("revoked" to (sid != null))
        }
        on("POST", "/v1/auth/resolve-user") { state.resolveUser(it.json) }
        on("GET", "/forgot-password", auth = false) {
            Raw(Blob(FORGOT_PASSWORD_PAGE.toByteArray(), "text/html; charset=utf-8"))
        }

        // profiles
        on("GET", "/v1/profile") { state.profile(it.me) }
        on("PATCH", "/v1/profile") { call ->
            val multipart = call.request.getHeader("Content-Type").orEmpty().startsWith("multipart/", ignoreCase = true)
            if (multipart) state.replaceAvatar(call.me, avatarPart(call)) else state.patchProfile(call.me, call.json)
        }
        on("GET", "/v1/profile/avatar") { Raw(state.selfAvatar(it.me)) }
        on("GET", "/v1/profile/discovery") { state.consent(it.me) }
        on("PATCH", "/v1/profile/discovery") { state.patchConsent(it.me, it.json) }
        on("GET", "/v1/profiles/{user_id}") { state.publicProfile(it.param(0)) }
        on("GET", "/v1/profiles/{user_id}/avatar") { Raw(state.publicAvatar(it.param(0))) }

        // discovery
        on("POST", "/v1/discovery/users") { state.searchUsers(it.json.str("q"), it.json.str("mode"), it.json.str("cursor")) }
        on("GET", "/v1/discovery/users") { state.searchUsers(it.query["q"], null, null) }
        on("GET", "/v1/discovery/conversations") { state.searchConversations(it.me, it.query["q"], it.query["type"]) }
        on("POST", "/v1/discovery/groups/{id}/join") { state.join(it.me, it.param(0), "group") }
        on("POST", "/v1/discovery/channels/{id}/subscribe") { state.join(it.me, it.param(0), "channel") }

        // contacts
        on("GET", "/v1/contacts") { state.contacts(it.me) }
        on("POST", "/v1/contacts") { state.addContact(it.me, it.json) }
        on("DELETE", "/v1/contacts/{user_id}") { state.removeContact(it.me, it.param(0)) }

        // chats
        on("GET", "/v1/chats") { state.listChats(it.me, it.query["limit"], it.query["before_created_at"], it.query["before_conversation_id"]) }
        on("POST", "/v1/chats/direct") { state.openPair(it.me, it.json, "direct") }
        on("POST", "/v1/secret-chats") { state.openPair(it.me, it.json, "secret") }
        on("POST", "/v1/chats/groups") { state.createCollective(it.me, it.json, "group") }
        on("POST", "/v1/channels") { state.createCollective(it.me, it.json, "channel") }
        on("POST", "/v1/chats/groups/{id}/members") { state.addMember(it.me, it.param(0), "group", it.json) }
        on("DELETE", "/v1/chats/groups/{id}/members/{user_id}") { state.removeMember(it.me, it.param(0), "group", it.param(1)) }
        on("POST", "/v1/channels/{id}/subscribers") { state.addMember(it.me, it.param(0), "channel", it.json) }
        on("DELETE", "/v1/channels/{id}/subscribers/{user_id}") { state.removeMember(it.me, it.param(0), "channel", it.param(1)) }
        on("POST", "/v1/chats/groups/{id}/close") { state.close(it.me, it.param(0), "group") }
        on("DELETE", "/v1/chats/groups/{id}") { state.remove(it.me, it.param(0), "group") }
        on("POST", "/v1/channels/{id}/close") { state.close(it.me, it.param(0), "channel") }
        on("DELETE", "/v1/channels/{id}") { state.remove(it.me, it.param(0), "channel") }

        // messages and receipts
        on("GET", "/v1/chats/{id}/messages") { state.messages(it.me, it.param(0), it.query["limit"], it.query["before_sequence"]) }
        on("POST", "/v1/chats/{id}/messages") { state.send(it.me, it.param(0), it.json) }
        on("GET", "/v1/chats/{id}/messages/context") {
            state.context(it.me, it.param(0), it.query["around_sequence"], it.query["before"], it.query["after"])
        }
        on("PATCH", "/v1/chats/{id}/messages/{message_id}") { state.edit(it.me, it.param(0), it.param(1), it.json) }
        on("DELETE", "/v1/chats/{id}/messages/{message_id}") { state.delete(it.me, it.param(0), it.param(1)) }
        on("GET", "/v1/receipts/chats/{id}/summary") { state.receiptSummary(it.me, it.param(0)) }
        on("POST", "/v1/receipts/chats/{id}/read") { state.markReceipt(it.me, it.param(0), read = true, it.json) }
        on("POST", "/v1/receipts/chats/{id}/delivered") { state.markReceipt(it.me, it.param(0), read = false, it.json) }

        // uploads and media
        on("POST", "/v1/uploads") { state.initiateUpload(it.me, it.json) }
        for (method in listOf("PUT", "POST")) {
            on(method, "/v1/uploads/{id}/binary") { state.uploadBinary(it.me, it.param(0), it.body, it.request.getHeader("Content-Type")) }
        }
        on("POST", "/v1/uploads/{id}/finalize") { state.finalizeUpload(it.me, it.param(0), it.json) }
        on("GET", "/v1/media/assets/{id}") { state.assetJson(it.me, it.param(0), it.query["conversation_id"]) }
        on("GET", "/v1/media/assets/{id}/binary") { Raw(state.assetBinary(it.me, it.param(0), it.query["conversation_id"])) }
        on("GET", "/v1/media/assets/{id}/preview") { Raw(state.assetPreview(it.me, it.param(0), it.query["conversation_id"])) }

        // realtime
        on("GET", "/v1/realtime/ws") { call ->
            if (!call.request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) bad()
            realtime.upgrade(call.me, call.sid)
        }
    }

    companion object {
        const val TRUST_STORE_PASSWORD = "changeit"
        private val LOOPBACK: String = InetAddress.getLoopbackAddress().hostAddress

        // MockWebServer logs every request at INFO; the gateway keeps its own log.
        private val quietMockWebServer: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        private val FORGOT_PASSWORD_PAGE = """
            <!DOCTYPE html>
            <html lang="en"><head><meta charset="utf-8"><title>Password recovery</title></head>
            <body><h1>Password recovery</h1>
            <p>Password recovery is not offered by this gateway. Sign in with your e-mail or user id and password, or register a new account.</p>
            </body></html>
        """.trimIndent()
    }
}

/** Runs the gateway as its own process until killed, printing its log to stdout. */
fun main() {
    val gateway = GatewayServer(echo = true).start()
    Runtime.getRuntime().addShutdownHook(Thread { gateway.close() })
    Thread.currentThread().join()
}

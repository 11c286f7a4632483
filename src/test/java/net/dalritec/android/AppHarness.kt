package net.dalritec.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.shadows.ShadowLooper
import net.dalritec.android.core.session.AndroidSessionStoreOwner
import net.dalritec.android.feature.notifications.NativePushRuntime
import stubs.device.DeviceStandIns
import stubs.gateway.GatewayServer

/** The gateway replacement, once for the test JVM, started before the first TLS connection. */
object TestGateway {
    val server: GatewayServer by lazy { GatewayServer().also { it.start() } }
    /** Built once the gateway has written its trust store: a client reads the trusted certificates when built. */
    private val http by lazy { server.run { OkHttpClient() } }
    private val counter = AtomicInteger()

    /** A new address for each account, so tests never share one. */
    fun newEmail(name: String) = "$name${counter.incrementAndGet()}.${System.nanoTime()}@example.com"

    /** Calls the gateway as any other client would; returns the answer's text. */
    fun send(method: String, path: String, body: RequestBody? = null, token: String? = null): String {
        val request = Request.Builder().url("https://gateway.example$path")
            .method(method, body)
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return text
        }
    }

    /** [send] with a JSON body; returns the JSON answer. */
    fun call(method: String, path: String, body: String? = null, token: String? = null): JsonObject =
        send(method, path, body?.toRequestBody("application/json".toMediaType()), token)
            .let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject }

    /** Gives [account] a profile picture through the gateway's multipart profile update. */
    fun uploadAvatar(account: Account) {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("avatar", "${account.name}.png", png.toRequestBody("image/png".toMediaType())).build()
        send("PATCH", "/v1/profile", body, account.accessToken)
    }

    /** Opens (or finds) the direct chat of [from] with [to], as [from]'s client would; returns its id. */
    fun directChat(from: Account, to: Account): String =
        call("POST", "/v1/chats/direct", """{"peer_user_id":"${to.userId}"}""", from.accessToken).getValue("chat_id").jsonPrimitive.content

    /** Registers and confirms an account through the gateway's HTTP API; the code comes from its log. */
    fun createAccount(name: String, password: String = "secret-pass-1"): Account {
        val email = newEmail(name.lowercase())
        val flow = call(
            "POST", "/v1/auth/register",
            """{"email":"$email","password":"$password","display_name":"$name","registration_disclaimer_accepted":true,"registration_disclaimer_version":"v1"}""",
        )["registration_flow"]?.jsonPrimitive?.content
        val code = server.confirmationCode(email)!!
        val tokens = call("POST", "/v1/auth/register/confirm", """{"email":"$email","code":"$code","registration_flow":"$flow"}""")
        val access = tokens["access_token"]!!.jsonPrimitive.content
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(access.split('.')[1]))).jsonObject
        return Account(name, email, password, claims["sub"]!!.jsonPrimitive.content, access)
    }
}

data class Account(val name: String, val email: String, val password: String, val userId: String, val accessToken: String)

/** Installs the device stand-ins and starts the gateway, then lets the compose rule start MainActivity. */
fun appRules(compose: AndroidComposeTestRule<*, *>): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            resetProcessState()
            DeviceStandIns.install()
            TestGateway.server
        }
    }).around(compose)

/**
 * Robolectric gives every test a new application but keeps static state: drop the app's
 * process-wide singletons (the shared session store, the native push runtime), as a new process would,
 * so no test starts signed in as the previous test's user.
 */
fun resetProcessState() {
    AndroidSessionStoreOwner::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    NativePushRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

fun createAppRule() = createAndroidComposeRule<MainActivity>()

/** Waits (running the main looper) until [condition] holds. */
fun AndroidComposeTestRule<*, *>.waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        ShadowLooper.idleMainLooper()
        waitForIdle()
        Thread.sleep(50)
    }
}

fun AndroidComposeTestRule<*, *>.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun AndroidComposeTestRule<*, *>.hasTag(tag: String) =
    onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Waits until the control [tag] is enabled: screens disable their controls while busy. */
fun AndroidComposeTestRule<*, *>.waitUntilEnabled(tag: String) =
    waitFor { runCatching { onNodeWithTag(tag).assertIsEnabled() }.isSuccess }

fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitFor { hasText(text, substring) }

/** Signs in through the login screen, as a user does. */
fun AndroidComposeTestRule<*, *>.signIn(account: Account) {
    onNodeWithTag("login-identifier").performTextInput(account.email)
    onNodeWithTag("login-password").performTextInput(account.password)
    onNodeWithTag("login-submit").performClick()
}

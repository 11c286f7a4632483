/*
 * Sends requests to a gateway through OkHttp, resolving every path against one base URL; all
 * public execute variants build a request and pass it to executeRequest. executeRequest binds a
 * bearer token, checks that the signed-in session has not changed around each step, and after a
 * 401 retries at most once with a newer stored token or a refreshed one. Tokens are re-read from
 * authInterceptor.currentAccessToken() at each check, so a login change made elsewhere shows up as
 * an error. Refresh goes through the injected refreshSession callback, and readSessionState
 * decides whether a missing token is reported as an unavailable session or as a plain 401.
 */
package net.dalritec.android.core.network

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import net.dalritec.android.core.config.AppConfig
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.readAccessTokenClaims
import net.dalritec.android.core.session.sameAccessTokenSession

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink

/**
 * With the default refreshSession, which returns false, refreshLogin always ends in
 * unavailableSessionError, so expired tokens are never renewed unless a real callback is injected.
 */
class GatewayHttpClient(
    baseUrl: String = AppConfig.defaultGatewayBaseUrl,
    private val authInterceptor: AuthInterceptor = AuthInterceptor { null },
    private val refreshSession: (String) -> Boolean = { false },
    val json: Json = gatewayJson,
    okHttpClient: OkHttpClient? = null,
    connectTimeoutMillis: Long = DEFAULT_CONNECT_TIMEOUT_MILLIS,
    readTimeoutMillis: Long = DEFAULT_READ_TIMEOUT_MILLIS,
    writeTimeoutMillis: Long = DEFAULT_WRITE_TIMEOUT_MILLIS,
    callTimeoutMillis: Long = DEFAULT_CALL_TIMEOUT_MILLIS,
    private val readSessionState: (() -> SessionState)? = null,
) {
    private val baseHttpUrl: HttpUrl = normalizeBaseUrl(baseUrl)
    // A supplied okHttpClient is used as is, so the four timeout arguments and authInterceptor are
    // not added to it here.
    private val httpClient: OkHttpClient = okHttpClient ?: gatewayClientBuilder()
        .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
        .writeTimeout(writeTimeoutMillis, TimeUnit.MILLISECONDS)
        .callTimeout(callTimeoutMillis, TimeUnit.MILLISECONDS)
        .addInterceptor(authInterceptor)
        .build()
    // Derived from httpClient, so it keeps the same timeouts and interceptors, but redirects are
    // turned off so a refresh POST is not followed to another location; it is built only on the
    // first refresh.
    private val refreshHttpClient: OkHttpClient by lazy {
        httpClient.newBuilder()
            .followRedirects(false)
            .build()
    }

    fun url(path: String): HttpUrl {
        // Resolved as a relative reference, so a path in the base URL is kept.
        val normalizedPath = path.removePrefix("/")
        // resolve returns null when the reference cannot form a valid URL, and that becomes an
        // IllegalArgumentException naming the original path.
        return baseHttpUrl.resolve(normalizedPath) ?: throw IllegalArgumentException("invalid gateway path: $path")
    }

    fun execute(
        method: String,
        path: String,
        bodyJson: String? = null,
        requireAuth: Boolean = true,
        retryAfterRefresh: Boolean = false,
        accept: String? = null,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): String {
        // Accept is set only when the caller passes one, and requestBody decides whether a body is
        // attached at all.
        val request = Request.Builder()
            .url(url(path))
            .apply { if (accept != null) header("Accept", accept) }
            .method(method, requestBody(method, bodyJson))
            .build()

        return executeRequest(request, requireAuth, retryAfterRefresh, validateAccessToken) { response ->
            response.body?.string().orEmpty()
        }
    }

    internal fun executeRefresh(path: String, bodyJson: String): String {
        val body = bodyJson.toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(url(path))
            // Wraps the JSON body as one-shot so OkHttp does not transmit it a second time.
            .post(object : RequestBody() {
                override fun contentType() = body.contentType()

                override fun contentLength() = body.contentLength()

                override fun writeTo(sink: BufferedSink) {
                    body.writeTo(sink)
                }

                override fun isOneShot() = true
            })
            .build()

        // With requireAuth false, no token is read or bound, and any failed response is thrown at
        // once without a retry.
        return executeRequest(
            request = request,
            requireAuth = false,
            retryAfterRefresh = false,
            validateAccessToken = null,
            client = refreshHttpClient,
        ) { response ->
            response.body?.string().orEmpty()
        }
    }

    fun executeBytes(
        method: String,
        path: String,
        body: ByteArray,
        contentType: String,
        requireAuth: Boolean = true,
        retryAfterRefresh: Boolean = false,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): String {
        // A blank or unparsable content type falls back to octet-stream; for example, " " trims to
        // empty and yields application/octet-stream.
        val mediaType = contentType.trim().takeIf { it.isNotEmpty() }?.toMediaTypeOrNull()
            ?: OCTET_STREAM_MEDIA_TYPE
        val request = Request.Builder()
            .url(url(path))
            .method(method, body.toRequestBody(mediaType))
            .build()

        return executeRequest(request, requireAuth, retryAfterRefresh, validateAccessToken) { response ->
            response.body?.string().orEmpty()
        }
    }

    fun executeBinary(
        method: String,
        path: String,
        requireAuth: Boolean = true,
        retryAfterRefresh: Boolean = false,
    ): GatewayBinaryResponse {
        val request = Request.Builder()
            .url(url(path))
            .method(method, null)
            .build()

        // This variant passes no token validator, and a response without a body yields an empty
        // byte array rather than null.
        return executeRequest(request, requireAuth, retryAfterRefresh, null) { response ->
            GatewayBinaryResponse(
                contentType = response.body?.contentType()?.toString(),
                bytes = response.body?.bytes() ?: ByteArray(0),
            )
        }
    }

    fun executeMultipartFile(
        method: String,
        path: String,
        fieldName: String,
        filename: String,
        bytes: ByteArray,
        contentType: String,
        requireAuth: Boolean = true,
        retryAfterRefresh: Boolean = false,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): String {
        val mediaType = contentType.trim().takeIf { it.isNotEmpty() }?.toMediaTypeOrNull()
            ?: OCTET_STREAM_MEDIA_TYPE
        // The form holds a single file part named by fieldName, using the same content-type
        // fallback as executeBytes.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(fieldName, filename, bytes.toRequestBody(mediaType))
            .build()
        val request = Request.Builder()
            .url(url(path))
            .method(method, body)
            .build()

        return executeRequest(request, requireAuth, retryAfterRefresh, validateAccessToken) { response ->
            response.body?.string().orEmpty()
        }
    }

    private fun <T> executeRequest(
        request: Request,
        requireAuth: Boolean,
        retryAfterRefresh: Boolean,
        validateAccessToken: ((String?) -> Unit)? = null,
        client: OkHttpClient = httpClient,
        read: (Response) -> T,
    ): T {
        // requestedToken is a snapshot taken before any refresh, and later steps compare against
        // it to tell whether preflight replaced the token.
        val requestedToken = if (requireAuth) authInterceptor.currentAccessToken() else null
        // Having no token while the session state reports Authenticated or StorageUnavailable is
        // treated as a temporary loss of session, not as a plain 401.
        if (requireAuth && requestedToken == null && hasRecoverableSession()) {
            throw unavailableSessionError()
        }
        validateAccessToken?.invoke(requestedToken)
        // When retryAfterRefresh is true, an expired token is not refreshed here, and
        // usableAccessToken throws unavailableSessionError instead.
        val preflightToken = if (requireAuth) usableAccessToken(requestedToken, allowRefresh = !retryAfterRefresh) else null
        if (preflightToken != requestedToken) validateAccessToken?.invoke(preflightToken)
        val firstRequest = bindAccessToken(request, requireAuth, preflightToken)
        // A 401 on the first attempt yields a fresh token; the first response is closed before retrying.
        val refreshedToken = client.newCall(firstRequest).execute().use { response ->
            if (response.isSuccessful) {
                // Checking before and after read means that a login change during the body
                // download throws session_changed instead of returning data from the old session.
                if (requireAuth) checkCurrentLogin(preflightToken)
                val value = read(response)
                if (requireAuth) checkCurrentLogin(preflightToken)
                return value
            }

            // The error body is read while the response is still open, because use closes it when
            // the block ends.
            val error = response.toGatewayError()
            if (!requireAuth) throw error
            val currentToken = checkCurrentLogin(preflightToken)
            // A retry happens only on a 401 when retries are allowed, a token was sent, and
            // preflight did not already refresh it, so one call never triggers two refreshes.
            if (
                response.code != 401 ||
                retryAfterRefresh ||
                preflightToken == null ||
                preflightToken != requestedToken
            ) {
                throw error
            }
            // When another caller has already stored a newer, unexpired token from the same
            // session, that token is reused instead of starting another refresh.
            if (currentToken != null && currentToken != preflightToken && !currentToken.isExpired()) {
                currentToken
            } else {
                refreshLogin(preflightToken, error)
            }
        }
        validateAccessToken?.invoke(refreshedToken)
        val retryRequest = bindAccessToken(request, requireAuth, refreshedToken)
        // The retry is compared against preflightToken, so a session change during either attempt
        // surfaces as an error even when the retry succeeds.
        return client.newCall(retryRequest).execute().use { retryResponse ->
            checkCurrentLogin(preflightToken)
            if (!retryResponse.isSuccessful) {
                val retryError = retryResponse.toGatewayError()
                checkCurrentLogin(preflightToken)
                throw retryError
            }
            read(retryResponse).also { checkCurrentLogin(preflightToken) }
        }
    }

    // Results: an unexpired token is returned unchanged, a null token becomes a missing-token
    // error, and an expired token is refreshed only when allowRefresh is set.
    private fun usableAccessToken(accessToken: String?, allowRefresh: Boolean): String {
        val unauthorized = GatewayError(401, "unauthorized", "", null)
        if (accessToken != null && !accessToken.isExpired()) return accessToken
        if (accessToken == null) throw errorForMissingAccessToken(unauthorized)
        if (!allowRefresh) throw unavailableSessionError()
        return refreshLogin(accessToken, unauthorized)
    }

    private fun refreshLogin(accessToken: String, fallback: GatewayError): String {
        // An exception from refreshSession counts the same as a false result.
        val refreshed = runCatching { refreshSession(accessToken) }.getOrDefault(false)
        val token = authInterceptor.currentAccessToken() ?: throw errorForMissingAccessToken(fallback)
        checkLogin(accessToken, token)
        // The refresh must report success and must leave a different, unexpired token; otherwise
        // it throws unavailableSessionError, even if the callback returned true.
        if (!refreshed || token == accessToken || token.isExpired()) throw unavailableSessionError()
        return token
    }

    private fun errorForMissingAccessToken(fallback: GatewayError): GatewayError {
        return if (hasRecoverableSession()) unavailableSessionError() else fallback
    }

    // With no readSessionState provided, state is null, so this is false and missing tokens map to
    // the fallback error.
    private fun hasRecoverableSession(): Boolean {
        val state = readSessionState?.invoke()
        return state == SessionState.StorageUnavailable || state is SessionState.Authenticated
    }

    // A token whose claims or expiry cannot be read counts as not expired. Expiry is inclusive:
    // with expiresAtSeconds 1000 and a current time of 1000 s, the token is expired.
    private fun String.isExpired(): Boolean {
        val expiresAtSeconds = readAccessTokenClaims(this)?.expiresAtSeconds ?: return false
        return expiresAtSeconds <= System.currentTimeMillis() / 1_000L
    }

    private fun checkCurrentLogin(accessToken: String?): String? {
        val currentToken = authInterceptor.currentAccessToken()
        checkLogin(accessToken, currentToken)
        return currentToken
    }

    // Equal tokens always pass. Different non-null tokens pass only when sameAccessTokenSession
    // links them, so a refresh within one session is accepted.
    private fun checkLogin(accessToken: String?, currentToken: String?) {
        if (
            accessToken != currentToken &&
            (
                accessToken == null ||
                    currentToken == null ||
                    !sameAccessTokenSession(accessToken, currentToken)
                )
        ) {
            val changedError = GatewayError(409, "session_changed", "")
            // When the token is gone entirely, the error follows the same recoverable-session rule
            // as a missing token, instead of always being 409.
            throw if (currentToken == null) errorForMissingAccessToken(changedError) else changedError
        }
    }

    // Each call starts from the unbound request, so the retry replaces the Authorization header,
    // and a null token sends no header at all.
    private fun bindAccessToken(request: Request, requireAuth: Boolean, accessToken: String?): Request {
        val builder = request.newBuilder()
            .tag(GatewayAuthPolicy::class.java, GatewayAuthPolicy(requireAuth, accessTokenBound = true))
        if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
        return builder.build()
    }

    private fun Response.toGatewayError(): GatewayError {
        val responseBody = body?.string().orEmpty()

        return GatewayError.fromResponse(code, responseBody, json)
    }

    private fun requestBody(
        method: String,
        bodyJson: String?,
    ): RequestBody? {
        // Example: DELETE with no JSON sends no body, while POST with no JSON sends an empty JSON
        // body, because OkHttp rejects a null body for POST, PUT and PATCH.
        if (bodyJson != null) return bodyJson.toRequestBody(JSON_MEDIA_TYPE)
        return when (method.uppercase(Locale.ROOT)) {
            "POST", "PUT", "PATCH" -> ByteArray(0).toRequestBody(JSON_MEDIA_TYPE)
            else -> null
        }
    }

    private fun normalizeBaseUrl(baseUrl: String): HttpUrl {
        val normalized = AppConfig.normalizeGatewayBaseUrl(baseUrl)
        require(normalized.isNotBlank()) { "gateway base URL must not be blank" }
        return (normalized + "/").toHttpUrl()
    }

    private companion object {
        /**
         * All timeouts are in milliseconds; the call timeout limits the whole call, including
         * connecting, writing and reading.
         */
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 5_000L

        const val DEFAULT_READ_TIMEOUT_MILLIS = 20_000L

        const val DEFAULT_WRITE_TIMEOUT_MILLIS = 30_000L

        const val DEFAULT_CALL_TIMEOUT_MILLIS = 30_000L
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val OCTET_STREAM_MEDIA_TYPE = "application/octet-stream".toMediaType()
    }
}

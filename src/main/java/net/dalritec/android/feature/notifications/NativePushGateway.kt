/*
 * Creates, reads, updates and revokes an Android push installation on a gateway over HTTPS, and
 * reports or resolves push events for it. Every public call goes through request, which puts the
 * given path on the fixed origin, sends a bearer token, a proof header and a JSON body, throws
 * NativePushHttpFailure on any non-2xx status and returns the body text. Receipts are checked
 * before they are sent and after each reply: the id must be 64 lowercase hex characters and the
 * generation positive, and register and revoke also require the generation to rise by exactly one.
 */
package net.dalritec.android.feature.notifications

import java.util.concurrent.TimeUnit

import net.dalritec.android.core.network.gatewayClientBuilder
import net.dalritec.android.core.network.gatewayJson

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client follows no redirects, so a 3xx reply is not successful and surfaces as
 * NativePushHttpFailure; each call is capped at five seconds.
 */
class NativePushGateway(
    gatewayOrigin: String,
    private val http: OkHttpClient = gatewayClientBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(5, TimeUnit.SECONDS)
        .build()
) {
    /**
     * The origin must be HTTPS with no user info, query or fragment and a root path, so request
     * can swap in its own path; anything else fails construction with IllegalArgumentException.
     */
    private val origin = gatewayOrigin.toHttpUrl().also {
        require(
            it.isHttps &&
                it.username.isEmpty() &&
                it.password.isEmpty() &&
                it.encodedPath == "/" &&
                it.query == null &&
                it.fragment == null
        )
    }

    private val jsonContentType = "application/json".toMediaType()

    fun installation(token: String, proof: String): NativeInstallationReceipt? =
        try {
            gatewayJson.decodeFromString(
                NativeInstallationReceipt.serializer(),
                request("POST", "$Installations/state", token, proof, "{}")
            ).also(::validateReceipt)
        } catch (failure: NativePushHttpFailure) {
            // A 404 means no installation exists and yields null; every other failing status is
            // rethrown.
            if (failure.status == 404) null else throw failure
        }

    fun register(
        token: String,
        proof: String,
        previous: NativeInstallationReceipt?,
        target: String
    ): NativeInstallationReceipt {
        require(target.isNotBlank())
        previous?.let(::validateReceipt)
        val body = gatewayJson.encodeToString(
            NativeRegistrationRequest.serializer(),
            NativeRegistrationRequest(
                previous?.generation ?: 0L,
                targetKind = "token",
                target = target
            )
        )
        // A first registration POSTs to the collection with generation 0, while an update PUTs to
        // the previous installation's id with its current generation.
        val path = previous?.let { "$Installations/${it.installationId}" } ?: Installations
        val receipt = gatewayJson.decodeFromString(
            NativeRegistrationReceipt.serializer(),
            request(if (previous == null) "POST" else "PUT", path, token, proof, body)
        )
        return NativeInstallationReceipt(receipt.installationId, receipt.generation).also {
            validateReceipt(it)
            // A new installation must come back active at generation 1; an update from generation
            // 3 must keep the same id and return generation 4.
            require(
                receipt.active &&
                    (previous == null || it.installationId == previous.installationId) &&
                    it.generation == (previous?.generation ?: 0L) + 1L
            )
        }
    }

    fun revoke(
        token: String,
        proof: String,
        binding: NativePushBinding
    ): NativeInstallationReceipt {
        validateReceipt(NativeInstallationReceipt(binding.installationId, binding.generation))
        val receipt = gatewayJson.decodeFromString(
            NativeRegistrationReceipt.serializer(),
            request(
                "POST",
                "$Installations/${binding.installationId}/revoke",
                token,
                proof,
                gatewayJson.encodeToString(
                    NativeRevokeRequest.serializer(),
                    NativeRevokeRequest(binding.generation)
                )
            )
        )
        return NativeInstallationReceipt(receipt.installationId, receipt.generation).also {
            validateReceipt(it)
            // Revoking binding generation 5 must return the same id, inactive, at generation 6.
            require(
                !receipt.active &&
                    it.installationId == binding.installationId &&
                    it.generation == binding.generation + 1L
            )
        }
    }

    fun acknowledge(token: String, event: NativePushAuthorizedEvent) {
        eventRequest("foreground-ack", token, event)
    }

    fun resolve(token: String, event: NativePushAuthorizedEvent): NativeResolvedPushTarget =
        gatewayJson.decodeFromString(NativeResolvedPushTarget.serializer(), eventRequest("resolve", token, event))

    private fun eventRequest(action: String, token: String, event: NativePushAuthorizedEvent): String {
        require(isNativePushKey(event.key) && event.binding.generation > 0L)
        return request(
            "POST",
            "/v1/push/android/events/$action",
            token,
            event.proof,
            gatewayJson.encodeToString(
                NativeEventRequest.serializer(),
                NativeEventRequest(event.key, event.binding.generation)
            )
        )
    }

    private fun request(
        method: String,
        path: String,
        token: String,
        proof: String,
        body: String
    ): String {
        // These checks throw IllegalArgumentException before any network call is made.
        require(token.isNotBlank() && isNativePushKey(proof))
        // The response is closed by use on every path, including the failure throw.
        http.newCall(
            Request.Builder()
                .url(origin.newBuilder().encodedPath(path).query(null).fragment(null).build())
                .header("Authorization", "Bearer $token")
                .header("X-Android-Installation-Proof", proof)
                .method(method, body.toRequestBody(jsonContentType))
                .build()
        ).execute().use { response ->
            if (!response.isSuccessful) throw NativePushHttpFailure(response.code)
            // A missing body yields an empty string; source.request(65_537) is true only once that
            // many bytes can be buffered, so a 65,536-byte body is read and a longer one fails
            // check with IllegalStateException.
            return response.body?.source()?.let {
                // Reject response bodies larger than 64 KiB.
                check(!it.request(65_537L))
                it.readUtf8()
            }.orEmpty()
        }
    }

    private fun validateReceipt(receipt: NativeInstallationReceipt) {
        require(receipt.installationId.matches(InstallationId) && receipt.generation > 0L)
    }

    private companion object {
        const val Installations = "/v1/push/android/installations"
        /**
         * Used with matches, so the whole id must be exactly 64 characters from 0-9 and a-f.
         */
        val InstallationId = Regex("[a-f0-9]{64}")
    }
}

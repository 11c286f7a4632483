/*
 * Opens OkHttp WebSockets for the realtime client. Each open call builds a request with a bearer
 * token and forwards OkHttp's listener callbacks to a RealtimeSocketListener. It returns a
 * RealtimeSocket whose close depends on whether the handshake has finished.
 */
package net.dalritec.android.feature.thread

import java.util.concurrent.atomic.AtomicBoolean
import net.dalritec.android.core.network.gatewayClientBuilder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * OkHttp-backed socket factory for realtime clients. Redirects are never followed.
 */
class OkHttpRealtimeSocketFactory(
    client: OkHttpClient = gatewayClientBuilder().build()
) : RealtimeSocketFactory {
    /**
     * Built from the injected client, so its other settings carry over; newBuilder leaves the
     * passed client unchanged.
     */
    private val socketClient = client.newBuilder()
        .followRedirects(false)
        .build()

    override fun open(
        url: String,
        accessToken: String,
        listener: RealtimeSocketListener
    ): RealtimeSocket {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Set on OkHttp's callback thread but read by whoever calls close, hence atomic; it picks
        // between a graceful close and a cancel.
        val opened = AtomicBoolean(false)
        val webSocket = socketClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.set(true)
                listener.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                listener.onMessage(text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                listener.onClosed()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close frame with normal closure, so the close handshake
                // completes and onClosed can follow.
                webSocket.close(NormalClosureCode, null)
            }

            override fun onFailure(
                webSocket: WebSocket,
                t: Throwable,
                response: Response?
            ) {
                listener.onFailure(t)
            }
        })
        return object : RealtimeSocket {
            override fun close() {
                if (opened.get()) {
                    webSocket.close(NormalClosureCode, "client disconnect")
                } else {
                    // Until onOpen there is no open connection to send a close frame on, so the
                    // pending handshake is cancelled instead.
                    webSocket.cancel()
                }
            }
        }
    }

    private companion object {
        const val NormalClosureCode = 1000
    }
}

// Stand-in for the app's gateway server (https://gateway.example), which can't be had here: its
// realtime socket, wss://gateway.example/v1/realtime/ws. An upgrade authenticated by GatewayServer
// becomes one open socket of that user and session; GatewayState publishes JSON text frames
// (message.created/updated/deleted, receipt.updated, conversation.closed/removed) to every open
// socket of a chat's members. Clients send no frames.
package stubs.gateway

import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

class Realtime(private val log: (String) -> Unit) {
    private class Socket(val userId: String, val sid: String) {
        @Volatile var webSocket: WebSocket? = null
    }

    private val sockets = CopyOnWriteArraySet<Socket>()

    /** The 101 answer that turns the request into a socket of [userId] in session [sid]. */
    fun upgrade(userId: String, sid: String): MockResponse {
        val socket = Socket(userId, sid)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket.webSocket = webSocket
                sockets += socket
                log("realtime socket opened for $userId ($sid), ${count(userId)} open")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                drop(socket, "closed by client ($code)")
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(socket, "closed")

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(socket, "lost: $t")
        })
    }

    /** Sends [frame] to every open socket of [userIds]. */
    fun publish(userIds: Collection<String>, frame: JsonObject) {
        val text = frame.toString()
        for (socket in sockets) {
            if (socket.userId in userIds && socket.webSocket?.send(text) == false) drop(socket, "send failed")
        }
    }

    /** Closes the sockets of a session that logged out. */
    fun closeSession(sid: String) {
        sockets.filter { it.sid == sid }.forEach {
            drop(it, "session ended")
            it.webSocket?.close(1000, "session ended")
        }
    }

    fun closeAll() {
        sockets.forEach { it.webSocket?.close(1001, "gateway stopping") }
        sockets.clear()
    }

    private fun count(userId: String) = sockets.count { it.userId == userId }

    private fun drop(socket: Socket, why: String) {
        if (sockets.remove(socket)) log("realtime socket of ${socket.userId} $why, ${count(socket.userId)} open")
    }
}

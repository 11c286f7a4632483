// The start's side of the gateway replacement (stubs/gateway): makes sure https://gateway.example answers
// before the app starts, and reads the confirmation codes it "mails". If something already listens on
// 127.0.0.1:443 (tools/gateway.sh, or another run's gateway) the run uses it; otherwise it starts
// GatewayServer in this process for the run and copies its log to <gateway.dir>/gateway.log, the file
// tools/gateway.sh writes too, so that another run can read the codes.
package stubs.start

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import stubs.gateway.GatewayServer

object StartGateway {
    private val dir = File(System.getProperty("gateway.dir", "target/gateway"))
    private val port = Integer.getInteger("gateway.port", 443)
    val logFile = File(dir, "gateway.log")
    private var inProcess: GatewayServer? = null
    private var copier: Thread? = null

    /** Returns a line saying which gateway the run uses. */
    fun ensure(): String {
        if (listening()) return "gateway: using the one listening on 127.0.0.1:$port (log: $logFile)"
        val gateway = try {
            GatewayServer(dir, port).start()
        } catch (e: BindException) {
            if (listening()) return "gateway: using the one listening on 127.0.0.1:$port (log: $logFile)"
            throw e
        }
        inProcess = gateway
        logFile.writeText("")
        copier = Thread({
            var copied = 0
            while (!Thread.currentThread().isInterrupted) {
                val lines = gateway.log()
                if (lines.size > copied) {
                    logFile.appendText(lines.subList(copied, lines.size).joinToString("") { "[gateway] $it\n" })
                    copied = lines.size
                }
                try { Thread.sleep(200) } catch (e: InterruptedException) { break }
            }
        }, "start-gateway-log").apply { isDaemon = true; start() }
        return "gateway: started in this run on 127.0.0.1:$port (log: $logFile)"
    }

    fun stop() {
        copier?.interrupt()
        inProcess?.close()
        inProcess = null
    }

    /** The last confirmation code mailed to [email], waiting up to 10 s for the mail. */
    fun confirmationCode(email: String): String {
        val pattern = Regex("mail to (\\S+): confirmation code (\\d{6})")
        repeat(50) {
            inProcess?.confirmationCode(email)?.let { return it }
            if (logFile.isFile) {
                logFile.readLines().mapNotNull { pattern.find(it) }
                    .lastOrNull { it.groupValues[1].equals(email.trim(), ignoreCase = true) }
                    ?.let { return it.groupValues[2] }
            }
            Thread.sleep(200)
        }
        throw IllegalStateException("no confirmation code for $email in the gateway's log ($logFile)")
    }

    private fun listening(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500) }
        true
    } catch (e: Exception) {
        false
    }
}

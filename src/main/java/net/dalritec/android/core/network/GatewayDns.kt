/*
 * Builds OkHttp DNS that pins the gateway host taken from origin to a fixed dotted LAN address and
 * sends every other hostname to the supplied resolver. gatewayClientBuilder installs one shared
 * resolver, created lazily on first use.
 */
package net.dalritec.android.core.network

import java.net.InetAddress
import net.dalritec.android.core.config.AppConfig
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

private val appGatewayDns: Dns by lazy {
    gatewayDns(
        origin = AppConfig.defaultGatewayBaseUrl,
        lanAddress = "",
    )
}

fun gatewayClientBuilder(): OkHttpClient.Builder {
    return OkHttpClient
        .Builder()
        .dns(appGatewayDns)
}

fun gatewayDns(
    origin: String,
    lanAddress: String,
    systemDns: Dns = Dns.SYSTEM,
): Dns {
    if (lanAddress.isEmpty()) {
        return systemDns
    }

    val host = origin.toHttpUrl().host
    val addresses = listOf(
        InetAddress.getByAddress(
            host,
            lanAddress.split('.').map { (it.toInt() and 0xff).toByte() }.toByteArray(),
        ),
    )

    return object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            return if (hostname.equals(host, ignoreCase = true)) {
                addresses
            } else {
                systemDns.lookup(hostname)
            }
        }
    }
}

/*
 * Decides whether a discovery search query is private, meaning it has an at sign other than a
 * leading public nickname or looks like a phone number, and recognises gateway errors that mean
 * the discovery route is missing.
 */
package net.dalritec.android.feature.discovery

import kotlin.text.Regex
import net.dalritec.android.core.network.GatewayError

internal val publicNickname = Regex("[\\p{L}\\p{N}_.]{3,32}")
private val decimalDigit = Regex("\\p{Nd}")
private val formattedPhone = Regex("[\\p{Nd}\\p{Z}\\s().-]+")
private val explicitPhone = Regex("(?:^|[\\p{Z}\\s])[+＋][\\p{Z}\\s]*\\p{Nd}")

internal fun isPrivateDiscoveryQuery(query: String): Boolean =
    query.contains('＠') ||
        query.contains('@') && (
            !query.startsWith('@') ||
                !publicNickname.matches(query.drop(1).trim())
            ) ||
        query.startsWith('+') ||
        query.startsWith('＋') ||
        explicitPhone.containsMatchIn(query) ||
        decimalDigit.containsMatchIn(query) && formattedPhone.matches(query)

fun GatewayError.isMissingDiscoveryRoute(): Boolean =
    (status == 404 && code == "not_found") || (status == 405 && code == "method_not_allowed")

/*
 * Holds fixed app-wide constants: package identifiers, target SDK level and default gateway base
 * URL.
 */
package net.dalritec.android

object AppConfig {
    val namespace: String = "net.dalritec.android"
    val applicationId: String = "net.dalritec.android"
    val targetSdk: Int = 34
    val defaultGatewayBaseUrl: String = "https://gateway.example"
}

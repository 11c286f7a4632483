/*
 * Application subclass that builds realtime background delivery lazily, once, on first access, and
 * leaves it null unless the package name and the gateway URL pass strict checks. onCreate may set
 * up a Firebase app.
 */
package net.dalritec.android.feature.notifications

import android.app.Application

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

import net.dalritec.android.core.config.AppConfig

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class NativePushApplication : Application() {
    // Background delivery is only available for the release package talking to a plain HTTPS gateway root.
    internal val backgroundDelivery: RealtimeBackgroundDelivery? by lazy {
        // A malformed URL becomes null here, which turns delivery off instead of throwing.
        val url = AppConfig.defaultGatewayBaseUrl.toHttpUrlOrNull()
        if ("".isEmpty() &&
            packageName == "net.dalritec.android" &&
            url != null &&
            url.isHttps &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.encodedPath == "/" &&
            url.query == null &&
            url.fragment == null
        ) {
            RealtimeBackgroundDelivery(this)
        } else {
            null
        }
    }

    override fun onCreate() {
        super.onCreate()
        if ("".isNotEmpty()) {
            // Skipping setup when any FirebaseApp already exists avoids registering the default
            // app twice, which Firebase rejects.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(
                    this,
                    FirebaseOptions.Builder()
                        .setApplicationId("")
                        .setProjectId("")
                        .setGcmSenderId("")
                        .setApiKey("")
                        .build(),
                )
            }
        }
    }
}

/*
 * Hosts the Compose app, colors the window from the stored theme mode and the system night flag,
 * and tracks push-open tickets. Tickets from onCreate and onNewIntent go into one state flow the
 * app observes. When the app reports a ticket handled, the flow clears and the matching intent
 * loses its data. Resume and pause are forwarded to push background delivery only when the
 * application implements NativePushApplication.
 */
package net.dalritec.android

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import kotlinx.coroutines.flow.MutableStateFlow
import net.dalritec.android.core.ui.ThemePreference
import net.dalritec.android.core.ui.readThemeMode
import net.dalritec.android.feature.notifications.NativePushApplication
import net.dalritec.android.feature.notifications.NativePushOpenAction
import net.dalritec.android.feature.notifications.nativePushTicket

class MainActivity : ComponentActivity() {
    /**
     * Holds the newest unhandled open ticket or null, and a later ticket replaces an earlier one.
     */
    private val pendingNativeOpen = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val systemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        applyWindowTheme(readThemeMode().resolve(systemDark))
        acceptNativeOpen(intent)
        setContent {
            DalritecAndroidApp(
                nativeOpens = pendingNativeOpen,
                onNativeOpenHandled = ::completeNativeOpen,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent, including the check in completeNativeOpen, see this new intent.
        setIntent(intent)
        acceptNativeOpen(intent)
    }

    override fun onResume() {
        super.onResume()
        (application as? NativePushApplication)
            ?.backgroundDelivery
            ?.activityResumed(this)
    }

    override fun onPause() {
        (application as? NativePushApplication)
            ?.backgroundDelivery
            ?.activityPaused(this)
        super.onPause()
    }

    private fun acceptNativeOpen(intent: Intent) {
        // An intent without a ticket leaves any pending ticket in place.
        nativePushTicket(this, intent, NativePushOpenAction)
            ?.let { pendingNativeOpen.value = it }
    }

    private fun completeNativeOpen(ticket: String) {
        // Clears only while this ticket is still pending, and if a newer ticket replaced it,
        // nothing changes.
        if (pendingNativeOpen.compareAndSet(ticket, null)) {
            intent?.takeIf { nativePushTicket(this, it, NativePushOpenAction) == ticket }
                ?.let { current -> setIntent(Intent(current).setData(null)) }
        }
    }

    internal fun applyWindowTheme(preference: ThemePreference) {
        window.setBackgroundDrawable(ColorDrawable(preference.canvasArgb))
        window.statusBarColor = preference.canvasArgb
        window.navigationBarColor = preference.canvasArgb
        // Only Light asks for dark system-bar icons, and every other preference gets light icons.
        val lightContent = preference == ThemePreference.Light
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightContent
            isAppearanceLightNavigationBars = lightContent
        }
    }
}

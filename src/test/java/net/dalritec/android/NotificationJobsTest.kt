/*
 * Drives the app's notification features end to end under Robolectric: the permission card in
 * settings, the in-app banner, the background delivery service with the notifications it posts and
 * their tap and dismiss intents, and the native push runtime when it is not set up. In each test
 * the signed-in account watches while a second account posts messages through TestGateway over
 * HTTP. Results are read from the UI, the shadow NotificationManager, the shadowed service and the
 * gateway's log. The background tests first enable delivery through settings and only then move
 * the activity out of the resumed state, so notifications are looked for only after that move.
 */
package net.dalritec.android

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.FirebaseApp
import kotlinx.serialization.json.jsonPrimitive
import net.dalritec.android.feature.notifications.NativePushDismissReceiver
import net.dalritec.android.feature.notifications.NativePushRuntime
import net.dalritec.android.feature.notifications.RealtimeBackgroundDismissReceiver
import net.dalritec.android.feature.notifications.RealtimeBackgroundService
import net.dalritec.android.feature.notifications.RealtimeNotificationStorage
import net.dalritec.android.feature.notifications.nativePushPendingIntent
import net.dalritec.android.feature.notifications.newNativePushKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** N1-N6: the permission card, the in-app banner, background delivery and its notifications, native push. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    /**
     * Handed to appRules below, and only that result is a JUnit rule; tests reach the activity,
     * its scenario and the main clock through this field.
     */
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    /**
     * Created on first use inside a test, and JUnit builds a new instance for each test, so each
     * test creates its own accounts and chat; reading chatId also creates both accounts.
     */
    private val me by lazy { TestGateway.createAccount("Nina") }
    private val peer by lazy { TestGateway.createAccount("Oleg") }
    private val chatId by lazy { TestGateway.directChat(peer, me) }
    /**
     * A getter, so it is only read when a test runs and the rule's activity exists, not when the
     * class is constructed.
     */
    private val app get() = compose.activity.application
    /**
     * The text expected once a notification's ticket has been used and the same notification is
     * tapped again.
     */
    private val unavailable = "Это сообщение больше недоступно."


    /**
     * Reading chatId before signing in creates the chat on the server first, so the conversation
     * list that loads after sign-in already holds its row, and the wait below can end.
     */
    private fun signIn() {
        compose.waitForText("Вход")
        check(chatId.isNotEmpty())
        compose.signIn(me)
        compose.waitFor { compose.hasTag("conversation-row-$chatId") }
    }

    /**
     * The permission card is used as the sign that the settings screen is on display.
     */
    private fun openSettings() {
        compose.onNodeWithTag("conversations-more").performClick()
        compose.onNodeWithTag("conversations-open-settings").performClick()
        compose.waitFor { compose.hasTag("notification-permission-card") }
    }

    /**
     * Posts as the peer with the peer's own token and returns the message_id from the gateway's
     * answer, so tests can wait for that exact message tag.
     */
    private fun peerSends(body: String): String =
        TestGateway.call("POST", "/v1/chats/$chatId/messages", """{"body":"$body"}""", peer.accessToken)
            .getValue("message_id").jsonPrimitive.content

    /**
     * The gateway log is shared and only grows, so tests compare this count before and after a
     * step rather than expecting a fixed number.
     */
    private fun socketsOpened() = TestGateway.server.log().count { it.startsWith("realtime socket opened for ${me.userId}") }

    /**
     * Taps the request button and checks that the app asked for exactly POST_NOTIFICATIONS. It
     * then sets the shadow permission state to match the answer and delivers the result through
     * the activity's result dispatch, using the request's code.
     */
    private fun answerPermissionRequest(granted: Boolean) {
        compose.onNodeWithTag("notification-permission-request").performScrollTo().performClick()
        compose.waitForText("Ожидаем вашего ответа…")
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Granted before the result arrives, so any permission check the app makes while handling
        // the result already sees the grant; on refusal nothing changes here.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The system's permission dialog answers as an activity result.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // Activity callbacks belong on the main thread, so the result is dispatched from there.
        compose.runOnUiThread {
            shadowOf(compose.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        }
    }

    /**
     * Set by startBackgroundDelivery; later tests check whether this instance stopped itself.
     */
    private lateinit var service: RealtimeBackgroundService

    /** Enables background delivery from settings and runs the service the app asked the system to start. */
    private fun startBackgroundDelivery() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        openSettings()
        compose.waitForText("Включить фоновую доставку")
        compose.onNodeWithTag("notification-background-action").performScrollTo().performClick()
        // Robolectric does not run services on its own: the intent the app started is taken from
        // the shadow application and checked to target the service, and the service is then built
        // from it, with startCommand(0, 1) as its first start.
        val start = shadowOf(app).nextStartedService
        assertEquals(RealtimeBackgroundService::class.java.name, start.component?.className)
        // Counted before the service runs, so the final assertion shows that the service opened a
        // socket of its own.
        val opened = socketsOpened()
        service = Robolectric.buildService(RealtimeBackgroundService::class.java, start).create().startCommand(0, 1).get()
        compose.waitForText("Фоновая доставка включена.")
        assertTrue(socketsOpened() > opened)
    }

    /**
     * STARTED leaves the activity visible but no longer resumed; the background tests use this
     * state as "in the background" and RESUMED as the return to the foreground.
     */
    private fun moveToBackground() = compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)

    private fun moveToForeground() = compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)

    /**
     * Only notifications tagged "pushlab-..." count as message notifications; any other
     * notification the app posts is ignored.
     */
    private fun postedMessages() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.filter { it.tag?.startsWith("pushlab-") == true }

    /** A message from the peer while the app is in the background; returns its notification. */
    private fun notifiedInBackground(body: String) =
        peerSends(body).let { compose.waitFor { postedMessages().size == 1 }; postedMessages().single().notification }

    /** What the system does when the user taps a notification of the running singleTop activity. */
    private fun tap(open: PendingIntent) = compose.runOnUiThread {
        // A copy of the intent saved in the PendingIntent goes straight to onNewIntent through the
        // instrumentation, which reaches the activity that is already running.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(shadowOf(open).savedIntent))
    }

    @Test
    fun permissionCardRequestsNotificationsAndShowsTheStatus() {
        signIn()
        openSettings()
        compose.waitForText("Включите уведомления, чтобы узнавать о новых сообщениях.")
        // Refused: the card says so and the request stays on offer.
        answerPermissionRequest(granted = false)
        compose.waitForText("Уведомления запрещены. Их можно разрешить в настройках системы.")
        // After a refusal, the request button still shows, so the user can ask again.
        assertTrue(compose.hasTag("notification-permission-request"))
        answerPermissionRequest(granted = true)
        compose.waitForText("Уведомления включены.")
        // Once the permission is granted, the request button is gone.
        assertFalse(compose.hasTag("notification-permission-request"))
    }

    @Test
    fun bannerShowsMessagesOfChatsThatAreNotOpenAndOpensOrDismisses() {
        val sockets = socketsOpened()
        signIn()
        // Waits for a new socket, so the peer's first message is sent only once the app is
        // connected.
        compose.waitFor { socketsOpened() > sockets }
        val first = peerSends("Привет")
        compose.waitFor { compose.hasTag("foreground-notification-banner") }
        compose.onNodeWithTag("foreground-notification-open").performClick()
        // Opening from the banner shows the thread with that message, and the banner goes away.
        compose.waitFor { compose.hasTag("thread-screen") && compose.hasTag("message-$first") }
        assertFalse(compose.hasTag("foreground-notification-banner"))

        // The chat is open now: its new message shows in the thread, not as a banner.
        val second = peerSends("Ты тут?")
        compose.waitFor { compose.hasTag("message-$second") }
        assertFalse(compose.hasTag("foreground-notification-banner"))

        compose.onNodeWithTag("thread-back").performClick()
        compose.waitFor { compose.hasTag("conversation-row-$chatId") }
        peerSends("Ещё одно")
        compose.waitFor { compose.hasTag("foreground-notification-banner") }
        // Dismissing only hides the banner; the list stays on screen with the chat's row.
        compose.onNodeWithTag("foreground-notification-dismiss").performClick()
        compose.waitFor { !compose.hasTag("foreground-notification-banner") }
        assertTrue(compose.hasTag("conversation-row-$chatId"))
    }

    @Test
    fun backgroundDeliveryPostsNotificationsAndStopsWhenPermissionGoes() {
        startBackgroundDelivery()
        moveToBackground()
        val notification = notifiedInBackground("Пока тебя нет")
        // Posted notifications use this channel id.
        assertEquals("incoming-messages-v1", notification.channelId)

        // The permission is withdrawn while the app is in the background and is noticed here only
        // after the return to the foreground. By then the service has stopped itself, the posted
        // notifications are gone and settings reports the missing permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        moveToForeground()
        compose.waitFor { shadowOf(service).isStoppedBySelf }
        assertTrue(postedMessages().isEmpty())
        compose.waitForText("Приложению не разрешено показывать уведомления.")
    }

    @Test
    fun tappingANotificationOpensTheConversationAtTheMessage() {
        startBackgroundDelivery()
        moveToBackground()
        val messageId = peerSends("Открой меня")
        compose.waitFor { postedMessages().size == 1 }
        val open = postedMessages().single().notification.contentIntent
        moveToForeground()
        // Saved before tapping, because onNewIntent replaces the activity's intent; the finally
        // block puts it back.
        val launch = compose.activity.intent
        try {
            tap(open)
            compose.waitFor { compose.hasTag("thread-screen") && compose.hasTag("message-$messageId") }
            // Opening from the notification also removes it.
            assertTrue(postedMessages().isEmpty())

            // Its ticket is spent: a second tap reports the message as gone (frame by frame, so the snackbar is seen before it times out).
            compose.mainClock.autoAdvance = false
            tap(open)
            compose.waitFor { compose.mainClock.advanceTimeByFrame(); compose.hasText(unavailable) }
        } finally {
            // ActivityScenario knows its activity by the launch intent, which onNewIntent replaced.
            compose.mainClock.autoAdvance = true
            compose.runOnUiThread { compose.activity.intent = launch }
        }
    }

    @Test
    fun dismissingANotificationRemovesItFromTheInbox() {
        startBackgroundDelivery()
        moveToBackground()
        val notification = notifiedInBackground("Скрой меня")
        // The storage keeps one entry for each posted notification; one message gives one entry
        // here.
        val storage = RealtimeNotificationStorage(app)
        assertEquals(1, storage.read()!!.entries.size)

        // The deleteIntent is what the system fires when the user swipes a notification away. The
        // test calls the receiver directly with the saved intent, then checks that both the
        // notification and its stored entry are gone.
        val dismiss = shadowOf(notification.deleteIntent).savedIntent
        assertEquals(RealtimeBackgroundDismissReceiver::class.java.name, dismiss.component?.className)
        RealtimeBackgroundDismissReceiver().onReceive(app, dismiss)
        assertTrue(postedMessages().isEmpty())
        assertTrue(storage.read()!!.entries.isEmpty())
    }

    @Test
    fun nativePushReportsNotSetUp() {
        signIn()
        // In this test environment no FirebaseApp is configured, so after resumed() the runtime
        // reports "not set up" and has no binding.
        val runtime = NativePushRuntime.get(app)
        runtime.resumed()
        assertEquals(R.string.native_push_status_not_set_up, runtime.status.value)
        assertTrue(FirebaseApp.getApps(app).isEmpty())
        assertNull(runtime.activeBinding())
        // Its reachable parts stay harmless: a dismiss of a well-formed ticket, an open that resolves nothing.
        val ticket = newNativePushKey()
        // The function returns a nullable PendingIntent, and the assertion operator expects one
        // for a freshly made key.
        val dismiss = nativePushPendingIntent(app, ticket, PendingIntent.FLAG_IMMUTABLE, NativePushDismissReceiver::class.java)!!
        NativePushDismissReceiver().onReceive(app, shadowOf(dismiss).savedIntent)
        assertNull(runtime.resolveOpen(ticket))
    }
}

/*
 * Checks, under Robolectric, the PendingIntents that open or dismiss a native push notification,
 * and the rules for reading a ticket back out of an Intent. Each case builds an intent with
 * nativePushPendingIntent and takes the wrapped Intent back through the shadow. It then hands that
 * Intent to nativePushTicket with the action expected, which must return the ticket only for an
 * unaltered intent of that action. The second test covers which strings isNativePushKey accepts
 * and which inputs NotificationNavigationTarget.from turns into a target.
 */
package net.dalritec.android.feature.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import net.dalritec.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationIntentsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A fresh key per test instance, and JUnit creates a new instance for each test method, so the
     * two tests never share one.
     */
    private val ticket = newNativePushKey()
    private val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * A null receiver gives the open intent aimed at MainActivity, and a receiver class gives a
     * dismiss broadcast for that class. The !! holds even for a malformed ticket, as a later case
     * builds one with "not-a-ticket".
     */
    private fun intent(receiver: Class<out android.content.BroadcastReceiver>?, ticket: String = this.ticket) =
        shadowOf(nativePushPendingIntent(context, ticket, flags, receiver)!!).savedIntent

    @Test
    fun openAndDismissIntentsCarryTheirTicketAndNothingElse() {
        val open = intent(null)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("net.dalritec.android.OPEN_NATIVE_NOTIFICATION", open.action)
        // Only the two activity flags are masked out and compared, so other flags on the intent do
        // not fail the check.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP, open.flags and (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        assertEquals(ticket, nativePushTicket(context, open, NativePushOpenAction))
        // The ticket reads back only under the action it was built for, so asking the open intent
        // as a dismiss gives null.
        assertNull(nativePushTicket(context, open, NativePushDismissAction))

        val dismiss = intent(RealtimeBackgroundDismissReceiver::class.java)
        // A second PendingIntent is built because the saved Intent alone does not tell whether it
        // was created as a broadcast.
        assertTrue(shadowOf(nativePushPendingIntent(context, ticket, flags, RealtimeBackgroundDismissReceiver::class.java)!!).isBroadcast)
        assertEquals(ticket, nativePushTicket(context, dismiss, NativePushDismissAction))
        assertNull(nativePushTicket(context, dismiss, NativePushOpenAction))

        // Each ticket gets its own PendingIntent although the request code is shared.
        assertNotEquals(nativePushPendingIntent(context, ticket, flags), nativePushPendingIntent(context, newNativePushKey(), flags))

        // Copies the open intent and changes only its data Uri, so each case below alters one part
        // of the Uri and expects the ticket to be refused: an extra query parameter, a fragment,
        // another authority or a longer path.
        fun tampered(change: Uri.Builder.() -> Unit) = Intent(open).setData(open.data!!.buildUpon().apply(change).build())
        assertNull(nativePushTicket(context, tampered { appendQueryParameter("x", "1") }, NativePushOpenAction))
        assertNull(nativePushTicket(context, tampered { fragment("f") }, NativePushOpenAction))
        assertNull(nativePushTicket(context, tampered { authority("evil.example") }, NativePushOpenAction))
        assertNull(nativePushTicket(context, tampered { appendPath("more") }, NativePushOpenAction))
        // The action is compared whole, so a matching suffix is not enough.
        assertNull(nativePushTicket(context, Intent(open).setAction("other.OPEN_NATIVE_NOTIFICATION"), NativePushOpenAction))
        // The PendingIntent still builds around a string that is not a key, but reading it back
        // gives null.
        assertNull(nativePushTicket(context, intent(null, ticket = "not-a-ticket"), NativePushOpenAction))
        // A null intent yields null rather than an exception.
        assertNull(nativePushTicket(context, null, NativePushOpenAction))
    }

    @Test
    fun ticketsAndTargetsAcceptOnlyCanonicalForms() {
        // 32 bytes in unpadded URL-safe Base64 make 43 characters, since 256 bits need ceil(256 /
        // 6) = 43 six-bit digits.
        val bytes = ByteArray(32) { it.toByte() }
        assertTrue(isNativePushKey(newNativePushKey()))
        assertTrue(isNativePushKey(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)))
        assertFalse(isNativePushKey("A".repeat(43)))
        // Padded output is 44 characters ending in '=' and is refused.
        assertFalse(isNativePushKey(Base64.getUrlEncoder().encodeToString(bytes)))
        // Bytes of -5 (0xFB) in the standard alphabet encode to '+' and '/', which the URL-safe
        // form does not use.
        assertFalse(isNativePushKey(Base64.getEncoder().withoutPadding().encodeToString(ByteArray(32) { -5 })))
        // 31 bytes encode to 42 characters, one short of a key.
        assertFalse(isNativePushKey(Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(31) { 1 })))
        // 43 characters carry 258 bits, two more than 256, and those two bits must be zero. 'B'
        // sets the lowest of them, so the string is the canonical encoding of no 32-byte value.
        assertFalse(isNativePushKey(newNativePushKey().dropLast(1) + "B"))

        assertEquals(NotificationNavigationTarget("dm_1", "msg-2", 5, "group"), NotificationNavigationTarget.from("dm_1", "msg-2", 5, "group"))
        // With sequence 0 and type "saved", the target keeps only the two ids.
        assertEquals(NotificationNavigationTarget("dm_1", "msg-2", null, null), NotificationNavigationTarget.from("dm_1", "msg-2", 0, "saved"))
        // Refused: a ".." path segment, an empty message id, a space, and a chat id of 129
        // characters.
        assertNull(NotificationNavigationTarget.from("../dm_1", "msg-2"))
        assertNull(NotificationNavigationTarget.from("dm_1", ""))
        assertNull(NotificationNavigationTarget.from("dm 1", "msg-2"))
        assertNull(NotificationNavigationTarget.from("d".repeat(129), "msg-2"))
    }
}

package com.example.urlguard

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The test does only the system's part: it connects the listener and hands it notifications. */
@RunWith(RobolectricTestRunner::class)
class LinkNotificationListenerTest {
    private val settings by lazy { Settings(app) }
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private lateinit var listener: LinkNotificationListener

    @Before
    fun setUp() {
        UrlScorer.clearCache()
        Seen.clear()
        settings.endpoint = ""
        settings.notificationConsent = true
        settings.scanNotifications = true
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        listener = Robolectric.buildService(LinkNotificationListener::class.java).create().get()
        listener.onListenerConnected()
    }

    @After
    fun tearDown() = listener.onListenerDisconnected()

    private fun status() = app.getSharedPreferences("notification_status", 0)

    private fun sbn(text: String, pkg: String = "com.whatsapp", id: Int = 1, flags: Int = 0): StatusBarNotification {
        val n = Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("Sam").setContentText(text).build()
        n.flags = n.flags or flags
        return StatusBarNotification(pkg, pkg, id, null, 1000, 0, n, Process.myUserHandle(), null, 0L)
    }

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun harmfulLinkFromAChosenAppIsWarnedAndItsOriginalHidden() {
        settings.hideMaliciousOriginal = true
        val original = sbn("Your parcel: http://paypal.account-verify.example.xyz/login.apk")
        shadowOf(listener).addActiveNotification(original)
        listener.onNotificationPosted(original)
        idleUntil { listener.activeNotifications.isEmpty() }

        val warning = posted.single()
        assertEquals("Stop \u2014 this link may be harmful", title(warning))
        val open = shadowOf(warning.contentIntent).savedIntent
        assertEquals(InterceptorActivity::class.java.name, open.component!!.className)
        assertEquals("http://paypal.account-verify.example.xyz/login.apk", open.dataString)
        assertTrue(open.getBooleanExtra("reviewOnly", false))
        assertEquals("Review link", warning.actions.single().title)
        assertEquals(warning.contentIntent, warning.actions.single().actionIntent)
        assertTrue(status().getBoolean("lastWarned", false))
        assertEquals("WhatsApp", status().getString("lastApp", ""))
    }

    @Test
    fun suspiciousLinkIsWarnedAndSafeOneToastedWhenAsked() {
        listener.onNotificationPosted(sbn("see http://account-verify.example.xyz/"))
        idleUntil { posted.isNotEmpty() }
        assertEquals("Be careful with this link", title(posted.single()))

        settings.toastSafe = true
        listener.onNotificationPosted(sbn("see https://www.example.com/", id = 2))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✅ Link from WhatsApp: safe · risk 0/100 · "))
        assertEquals(1, posted.size)
    }

    @Test
    fun failedCheckPostsANoticeThatOpensTheMainScreen() {
        settings.endpoint = deadEndpoint()
        listener.onNotificationPosted(sbn("see https://www.example.com/"))
        idleUntil { posted.isNotEmpty() }
        val notice = posted.single()
        assertEquals("Link could not be checked", title(notice))
        assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
        assertTrue(status().getBoolean("lastFailed", false))

        // A check that outlasts the listener's own limit also counts as failed, not as stopped.
        status().edit().clear().commit()
        settings.endpoint = ""
        settings.timeoutMs = -500
        listener.onNotificationPosted(sbn("see https://www.example.org/", id = 2))
        idleUntil { posted.size == 2 }
        assertTrue(status().getBoolean("lastFailed", false))
    }

    private fun assertIgnored(n: StatusBarNotification) {
        listener.onNotificationPosted(n)
        Thread.sleep(150)
        assertFalse(status().contains("lastCheck"))
    }

    @Test
    fun notificationsThatAreNotAcceptedAreIgnored() {
        val link = "see http://account-verify.example.xyz/"
        settings.notificationConsent = false
        assertIgnored(sbn(link))
        settings.notificationConsent = true
        assertIgnored(sbn(link, pkg = "com.unchosen.app"))
        assertIgnored(sbn(link, pkg = app.packageName))
        assertIgnored(sbn(link, flags = Notification.FLAG_ONGOING_EVENT))
        assertIgnored(sbn(link, flags = Notification.FLAG_GROUP_SUMMARY))

        listener.onNotificationPosted(sbn(link))
        idleUntil { status().contains("lastCheck") }
        status().edit().clear().commit()
        assertIgnored(sbn(link))
    }
}

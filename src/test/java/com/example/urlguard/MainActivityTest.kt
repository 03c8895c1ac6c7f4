package com.example.urlguard

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val settings by lazy { Settings(app) }
    private val nm by lazy { app.getSystemService(NotificationManager::class.java) }

    @Before
    fun setUp() {
        UrlScorer.clearCache()
        settings.endpoint = ""
    }

    @Test
    fun mainScreenShowsStatusAndTurnsScanningOnAndOff() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = { texts(main.get().window.decorView) }
        assertTrue("Notification access: off" in screen())
        assertTrue("Warnings can be shown: no" in screen())

        click(main.get().window.decorView, "Allow warning notifications")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main.get()).lastRequestedPermission.requestedPermissions.single())
        click(main.get().window.decorView, "Open notification access settings")
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)

        click(main.get().window.decorView, "I agree, check my notifications")
        assertTrue(settings.notificationConsent && settings.scanNotifications)
        assertTrue("Notification checks: on" in screen())
        click(main.get().window.decorView, "Turn notification checks off")
        assertFalse(settings.scanNotifications)

        android.provider.Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, LinkNotificationListener::class.java).flattenToString())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.pause().resume()
        assertTrue("Notification access: on" in screen())
        assertTrue("Warnings can be shown: yes" in screen())
        assertTrue("Notification checks: off" in screen())
    }

    @Test
    fun practiceMessageIsScannedByTheListenerAndItsResultShown() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val listener = Robolectric.buildService(LinkNotificationListener::class.java).create().get()
        listener.onListenerConnected()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue("Not sent yet" in texts(main.get().window.decorView))
        click(main.get().window.decorView, "I agree, check my notifications")
        click(main.get().window.decorView, "Send a practice message")

        // The system hands the app's own practice notification to its listener.
        listener.onNotificationPosted(nm.activeNotifications.single { it.tag == Notifier.SELFTEST_TAG })
        idleUntil { app.getSharedPreferences("notification_status", 0).contains("lastTestAt") }
        val warning = { shadowOf(nm).allNotifications.firstOrNull { it.contentIntent != null } }
        idleUntil { warning() != null }
        assertEquals(MainActivity.PRACTICE_LINK, shadowOf(warning()!!.contentIntent).savedIntent.dataString)
        main.pause().resume()
        // The title's "To.Report" is checked as a link too, so either result may be shown last.
        assertTrue(texts(main.get().window.decorView).any { it.startsWith("The practice link was ") })
        listener.onListenerDisconnected()

        shadowOf(nm).setNotificationsEnabled(false)
        click(main.get().window.decorView, "Send a practice message")
        assertEquals("Notifications are off, so the practice message can't be shown", ShadowToast.getTextOfLatestToast())
    }
}

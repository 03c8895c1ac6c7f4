package com.example.urlguard

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val settings by lazy { Settings(app) }

    private fun open(): Activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /** endpoint, API key, warn, block, timeout, browser, in screen order. */
    private fun fields(a: Activity) = allViews(a.window.decorView).filterIsInstance<EditText>()

    private fun box(a: Activity, label: String) =
        allViews(a.window.decorView).filterIsInstance<CheckBox>().single { it.text == label }

    private fun save(a: Activity) = click(a.window.decorView, "Save")

    @Test
    fun everyValueIsShownAndSaved() {
        val a = open()
        assertEquals(listOf(settings.endpoint, "YOUR_API_KEY", "40", "70", "4000", ""), fields(a).map { it.text.toString() })
        assertTrue(box(a, "WhatsApp").isChecked)
        assertFalse(box(a, "Telegram").isChecked)

        listOf("", "key-1", "30", "80", "2500", "org.example.browser").zip(fields(a)) { v, f -> f.setText(v) }
        box(a, "Open links when the check fails").isChecked = false
        box(a, "Show a note for safe links too").isChecked = true
        box(a, "Hide the original notification of a harmful link").isChecked = true
        box(a, "WhatsApp").isChecked = false
        box(a, "Telegram").isChecked = true
        save(a)

        assertTrue("Saved" in texts(a.window.decorView))
        assertEquals("", settings.endpoint)
        assertEquals("key-1", settings.apiKey)
        assertEquals(30, settings.warnThreshold)
        assertEquals(80, settings.blockThreshold)
        assertEquals(2500, settings.timeoutMs)
        assertEquals("org.example.browser", settings.forwardBrowser)
        assertFalse(settings.failOpen)
        assertTrue(settings.toastSafe && settings.hideMaliciousOriginal)
        assertFalse("com.whatsapp" in settings.notificationApps)
        assertTrue("org.telegram.messenger" in settings.notificationApps)
    }

    @Test
    fun rejectedValuesAreNotSavedAndTheProblemShown() {
        val a = open()
        fields(a)[0].setText("ftp://scanner.example")
        save(a)
        assertTrue("Not saved: JEV endpoint must start with https://" in texts(a.window.decorView))
        fields(a)[0].setText("")
        fields(a)[2].setText("")
        save(a)
        assertTrue("Not saved: Scores and timeout must be whole numbers" in texts(a.window.decorView))
        assertEquals(40, settings.warnThreshold)
        assertTrue(settings.endpoint.isNotBlank())
    }

    @Test
    fun aChangedScannerClearsTheCache() {
        settings.endpoint = ""
        val url = "https://www.example.com/"
        runBlocking { UrlScorer.score(app, url) }
        val a = open()
        fields(a)[1].setText("another-key")
        save(a)
        assertFalse(runBlocking { UrlScorer.score(app, url) }.cached)
    }
}

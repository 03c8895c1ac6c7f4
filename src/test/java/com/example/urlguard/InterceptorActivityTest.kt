package com.example.urlguard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InterceptorActivityTest {
    private val settings by lazy { Settings(app) }

    @Before
    fun setUp() {
        UrlScorer.clearCache()
        settings.endpoint = ""
        installBrowser()
    }

    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(InterceptorActivity::class.java, intent).setup().get()

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    private fun screen(a: Activity) = texts(a.window.decorView)

    private fun forwarded(): Intent? = shadowOf(app).nextStartedActivity

    /** Dialog buttons answer through the main looper. */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun safeLinkIsToastedAndForwardedToABrowser() {
        val a = open(view("https://www.example.com/news"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✅ safe · risk 0/100 · www.example.com · "))
        val out = forwarded()!!
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals(BROWSER, out.`package`)
        assertEquals("https://www.example.com/news", out.dataString)
        assertTrue(a.isFinishing)
    }

    @Test
    fun forwardBrowserSettingIsUsedButNeverThisApp() {
        settings.forwardBrowser = "com.chosen.browser"
        open(view("https://www.example.com/"))
        assertEquals("com.chosen.browser", forwarded()!!.`package`)
        settings.forwardBrowser = app.packageName
        open(view("https://www.example.com/"))
        assertEquals(BROWSER, forwarded()!!.`package`)
    }

    @Test
    fun sharedTextTakesItsFirstLinkWithHttpsAdded() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Look at example.org/page and http://other.example.net")
        open(share)
        assertEquals("https://example.org/page", forwarded()!!.dataString)
    }

    @Test
    fun inputWithoutAUsableLinkOpensNothing() {
        val inputs = listOf(
            view("ftp://files.example.com/a"),
            Intent(Intent.ACTION_VIEW),
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no link in here"),
        )
        for (intent in inputs) {
            val a = open(intent)
            assertEquals("To.Report: no link found", ShadowToast.getTextOfLatestToast())
            assertTrue(a.isFinishing)
            assertNull(forwarded())
        }
    }

    @Test
    fun riskyLinksShowTheWarningScreen() {
        assertTrue("This link looks suspicious" in screen(open(view("http://account-verify.example.xyz/"))))

        val harmful = "http://paypal.account-verify.example.xyz/login.apk"
        val a = open(view(harmful))
        assertTrue("This link may be harmful" in screen(a))
        assertFalse(a.isFinishing)
        assertNull(forwarded())

        click(a.window.decorView, "See link details")
        val details = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(details.startsWith("$harmful\n\nRisk score: 100/100\nCheck: "))
        assertTrue("It downloads an app or program" in details)
        assertTrue("ms total · local heuristic" in details)

        dialogButton(AlertDialog.BUTTON_NEUTRAL)  // Open anyway
        dialogButton(AlertDialog.BUTTON_NEGATIVE)  // Open link
        assertEquals(harmful, forwarded()!!.dataString)
        assertTrue(a.isFinishing)
    }

    @Test
    fun warningScreenBackButtonsFinishWithoutOpening() {
        val harmful = "http://paypal.account-verify.example.xyz/login.apk"
        val a = open(view(harmful))
        click(a.window.decorView, "Go back without opening")
        assertTrue(a.isFinishing)

        val b = open(view(harmful))
        click(b.window.decorView, "See link details")
        dialogButton(AlertDialog.BUTTON_NEUTRAL)
        dialogButton(AlertDialog.BUTTON_POSITIVE)  // Go back
        assertTrue(b.isFinishing)
        assertNull(forwarded())
    }

    @Test
    fun reviewFromANotificationDoesNotOpenASafeLink() {
        val a = open(view("https://www.example.com/").putExtra("reviewOnly", true))
        assertTrue("Take a moment before opening" in screen(a))
        assertFalse(a.isFinishing)
        assertNull(forwarded())
    }

    @Test
    fun scannerFailureOpensOnlyWithFailOpen() {
        settings.endpoint = deadEndpoint()
        val a = open(view("https://www.example.com/"))
        idleUntil { a.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ Couldn't check link ("))
        assertEquals("https://www.example.com/", forwarded()!!.dataString)

        val review = open(view("https://www.example.com/").putExtra("reviewOnly", true))
        idleUntil { "We couldn’t check this link" in screen(review) }

        settings.failOpen = false
        val b = open(view("https://www.example.com/"))
        idleUntil { "We couldn’t check this link" in screen(b) }
        assertFalse(b.isFinishing)
        assertNull(forwarded())
    }
}

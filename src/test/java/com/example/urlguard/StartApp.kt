/*
 * Runs the app under Robolectric and prints what a user would see. It sets up MainActivity and
 * prints its text. Only when the link property is set does it go on: it starts a local
 * ScannerStub, points Settings at it, registers a browser and opens the link in
 * InterceptorActivity. It then prints any toast, any browser hand-off, and the verdict screen with
 * its details dialog.
 */
package com.example.urlguard

import android.content.Intent
import android.net.Uri
import com.example.urlguard.stubs.ScannerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric, its host here; asserts nothing and is left out of the suite.
 * Prints the main screen; given -Dlink=URL, sends that link to InterceptorActivity as another app
 * would and prints what came of it. Links are scored by the scanner stand-in in stubs/.
 *   mvn -q test -Dtest=StartApp -Dlink=http://paypal.account-verify.example.xyz/login
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== MainActivity\n" + texts(main.window.decorView).joinToString("\n"))
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() } ?: return

        // Port 0 lets the OS choose a free port, read back through scanner.address. This key must
        // equal apiKey below, or the stub answers every scan with 401.
        val scanner = ScannerStub.start(0, "local-key")
        Settings(app).endpoint = "http://127.0.0.1:${scanner.address.port}/scan"
        Settings(app).apiKey = "local-key"
        installBrowser()
        println("== InterceptorActivity <- ACTION_VIEW $link (scanner stand-in at ${Settings(app).endpoint})")
        val a = Robolectric.buildActivity(InterceptorActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        // The activity finishing, or showing more than three text views, ends the wait. If neither
        // happens, idleUntil throws after its 200 rounds.
        idleUntil { a.isFinishing || texts(a.window.decorView).size > 3 }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        shadowOf(app).nextStartedActivity?.let { println("Handed to the browser: $it") }
        // Only an activity that is still open has a screen to print. The details button is found
        // by its exact label.
        if (!a.isFinishing) {
            println(texts(a.window.decorView).joinToString("\n"))
            click(a.window.decorView, "See link details")
            println("-- Link details\n" + ShadowDialog.getLatestDialog()
                .findViewById<android.widget.TextView>(android.R.id.message).text)
        }
        scanner.stop(0)
    }
}

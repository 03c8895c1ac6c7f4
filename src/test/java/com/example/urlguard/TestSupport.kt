/*
 * Helpers shared by the Robolectric tests. They walk a view tree to read or click text, pump the
 * main looper while background scans post their results, register an http(s) browser activity in
 * the shadow package manager, and build an endpoint on a port where nothing listens.
 */
package com.example.urlguard

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

/** Every view under [root], depth first. */
fun allViews(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

/**
 * Button extends TextView, so button labels appear here too, in allViews' depth-first order.
 */
fun texts(root: View): List<String> = allViews(root).filterIsInstance<TextView>().map { it.text.toString() }

fun click(root: View, label: String) {
    // Takes the first match in depth-first order, comparing the whole text. If no view matches,
    // first throws NoSuchElementException.
    allViews(root).first { it is TextView && it.text.toString() == label }.performClick()
}

/** Runs the main looper until [done] holds, giving background scans time to finish. */
fun idleUntil(done: () -> Boolean) {
    // Each round runs the queued main-looper tasks, checks done, then sleeps 25 ms so other
    // threads can post. The wait lasts about 5 s plus the idle time, then it fails.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not reached")
}

const val BROWSER = "org.example.browser"

/** Installs a browser that takes http(s) links, as a phone has. */
fun installBrowser() {
    val browser = ComponentName(BROWSER, "$BROWSER.Main")
    shadowOf(app.packageManager).apply {
        addActivityIfNotPresent(browser)
        // CATEGORY_DEFAULT lets an implicit startActivity match this filter. BROWSABLE lets
        // intents that carry that category match as well.
        addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
    }
}

/** An endpoint on this machine where nothing listens, so a scan fails at once. */
fun deadEndpoint(): String = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/scan" }

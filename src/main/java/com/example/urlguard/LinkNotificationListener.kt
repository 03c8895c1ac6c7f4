/*
 * Watches notifications posted by apps chosen in Settings, pulls up to five links from each one's
 * text, and scores every link off the main thread, with at most four scoring at once.
 * onNotificationPosted filters the notification, skips links already seen for that notification
 * key, and launches a check in the scope built on connect. check scores the link with a timeout,
 * saves the latest result to shared preferences, then warns, hides the original or shows a toast.
 * A link whose check is dropped, cancelled or failed is removed from Seen, so a later post of the
 * same notification can check it again.
 */
package com.example.urlguard

import android.app.Notification
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.widget.Toast
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class LinkNotificationListener : NotificationListenerService() {

    /**
     * Rebuilt on each connect and set to null on disconnect or destroy; cancelling it stops queued
     * and running checks.
     */
    private var scope: CoroutineScope? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Coroutines beyond four suspend here until a running check finishes.
     */
    private val permits = Semaphore(4)
    /**
     * Counts launched checks that have not completed, including those still waiting for a permit.
     */
    private val pending = AtomicInteger()

    override fun onListenerConnected() {
        // Cancels any scope left from an earlier connection before replacing it.
        scope?.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        Notifier.ensureChannel(this)
    }

    override fun onListenerDisconnected() {
        scope?.cancel()
        scope = null
    }

    override fun onDestroy() {
        scope?.cancel()
        scope = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val settings = Settings(this)
        if (!settings.acceptsNotification(sbn.packageName, sbn.tag == SELF_TEST_TAG)) return
        // This app's own notifications are scanned only when they carry the self-test tag.
        if (sbn.packageName == packageName && sbn.tag != SELF_TEST_TAG) return
        if (sbn.packageName != packageName && sbn.packageName !in settings.notificationApps) return
        if (sbn.packageName in IGNORED_PACKAGES) return
        val n = sbn.notification
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        if (sbn.isOngoing) return
        // An extraction error counts as no links, and only the first five links are kept.
        val urls = runCatching { LinkExtractor.extract(notificationText(n.extras)) }.getOrDefault(emptyList())
            .take(MAX_URLS_PER_NOTIFICATION)
        if (urls.isEmpty()) return

        val sourceApp = Notifier.appLabel(this, sbn.packageName)
        val sender = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.take(60)

        for (url in urls) {
            // Pairing the notification key with the URL means an update to the same notification
            // skips links it already had, while the same link in another notification is checked
            // again.
            val seenKey = "${sbn.key}|$url"
            if (sbn.tag != SELF_TEST_TAG && !Seen.firstTime(seenKey)) continue
            // If the listener disconnected meanwhile, the rest of this notification's links are
            // not launched.
            val scopeSnapshot = scope ?: return
            // Cap the number of queued checks; dropped links may be checked again later.
            if (pending.incrementAndGet() > 32) {
                pending.decrementAndGet()
                Seen.forget(seenKey)
                continue
            }
            scopeSnapshot.launch {
                permits.withPermit {
                    check(url, sbn, sourceApp, sender, settings, seenKey)
                }
            }.invokeOnCompletion { cause ->
                pending.decrementAndGet()
                // A job cancelled with its scope, even before it started, releases its key;
                // timeouts are caught inside check and do not arrive here.
                if (cause is CancellationException) Seen.forget(seenKey)
            }
        }
    }

    private suspend fun check(
        url: String,
        sbn: StatusBarNotification,
        sourceApp: String,
        sender: String?,
        settings: Settings,
        seenKey: String
    ) {
        // Settings are read again after the wait for a permit, so a change made while queued stops
        // the check.
        if (!settings.acceptsNotification(sbn.packageName, sbn.tag == SELF_TEST_TAG)) return

        val started = SystemClock.elapsedRealtime()
        val result = try {
            // The budget is the configured timeout plus 500 ms; 3000 gives 3500.
            withTimeout(settings.timeoutMs + 500L) {
                UrlScorer.score(this@LinkNotificationListener, url)
            }.let { Result.success(it) }
        } catch (e: TimeoutCancellationException) {
            // A timeout is also a CancellationException, but it is a failed check, not a stop.
            Result.failure(e)
        } catch (e: CancellationException) {
            // Scope cancellation releases the key and rethrows so the coroutine really stops.
            Seen.forget(seenKey)
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        val elapsed = SystemClock.elapsedRealtime() - started

        // Checked again after scoring, so nothing is posted if the source was turned off
        // meanwhile.
        if (!settings.acceptsNotification(sbn.packageName, sbn.tag == SELF_TEST_TAG)) return

        result
            .onSuccess { v ->
                val block = settings.blockThreshold
                // Warn is capped at block: warn 80 with block 60 becomes 60, so any blocked score
                // also counts as warned.
                val warn = minOf(settings.warnThreshold, block)
                val host = Uri.parse(url).host
                record("$host: risk ${v.score}/100 · $elapsed ms${if (v.cached) " · cached" else ""} · $sourceApp", url, sourceApp, failed = false, warned = v.score >= warn, test = sbn.tag == SELF_TEST_TAG)
                when {
                    // Block is tested first, so a score at or above both thresholds gives only the
                    // malicious warning.
                    v.score >= block -> {
                        Notifier.warn(this, url, sourceApp, sender, malicious = true)
                        if (settings.hideMaliciousOriginal) {
                            runCatching { cancelNotification(sbn.key) }
                        }
                    }
                    v.score >= warn -> Notifier.warn(this, url, sourceApp, sender, malicious = false)
                    settings.toastSafe -> toast("✅ Link from $sourceApp: ${v.label} · risk ${v.score}/100 · ${timing(elapsed, v)}")
                }
            }
            .onFailure {
                // A failed check releases its key so a re-post of the notification is retried.
                Seen.forget(seenKey)
                record("${Uri.parse(url).host}: check failed · $sourceApp", url, sourceApp, failed = true, warned = false, test = sbn.tag == SELF_TEST_TAG)
                // A URL with no host is reported with an empty host.
                Notifier.checkFailed(this, Uri.parse(url).host ?: "", sourceApp)
            }
    }

    /**
     * Overwrites a single last-check snapshot, and self tests also set their own fields; apply
     * writes asynchronously.
     */
    private fun record(summary: String, url: String, app: String, failed: Boolean, warned: Boolean, test: Boolean) {
        val now = System.currentTimeMillis()
        getSharedPreferences("notification_status", MODE_PRIVATE).edit()
            .putString("lastCheck", summary)
            .putString("lastHost", Uri.parse(url).host)
            .putString("lastApp", if (test) "Practice message" else app)
            .putBoolean("lastFailed", failed)
            .putBoolean("lastWarned", warned)
            .putLong("lastCheckedAt", now)
            .also {
                if (test) it.putLong("lastTestAt", now).putBoolean("lastTestFailed", failed).putBoolean("lastTestWarned", warned)
            }
            .apply()
    }

    private fun timing(ms: Long, v: Verdict): String = if (v.cached) "$ms ms, cached" else "$ms ms"

    /**
     * Posted to the main looper because checks run on the Default dispatcher.
     */
    private fun toast(text: String) = main.post {
        Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Joins the text fields, each followed by a newline, up to 20,000 characters; with 19,990
     * already written, a 30-character piece adds only 10 characters and no newline, and later
     * pieces are skipped.
     */
    internal fun notificationText(extras: Bundle): String =
        buildString(512) {
            val pieces = ArrayList<CharSequence?>(12)
            pieces += extras.getCharSequence(Notification.EXTRA_TITLE)
            pieces += extras.getCharSequence(Notification.EXTRA_TEXT)
            pieces += extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            pieces += extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
            pieces += extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)
            extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.let { pieces += it }
            // Message items are read through their "text" key, and items that are not Bundles are
            // ignored.
            extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.forEach { item ->
                (item as? Bundle)?.getCharSequence("text")?.let { pieces += it }
            }
            pieces.asSequence()
                .filterNotNull()
                .forEach { value ->
                    if (length >= MAX_TEXT_CHARS) return@forEach
                    append(value.take(MAX_TEXT_CHARS - length))
                    if (length < MAX_TEXT_CHARS) append('\n')
                }
        }

    companion object {
        private const val MAX_TEXT_CHARS = 20_000
        private const val MAX_URLS_PER_NOTIFICATION = 5
        private const val SELF_TEST_TAG = Notifier.SELFTEST_TAG
        private val IGNORED_PACKAGES = setOf(
            "android",
            "com.android.systemui"
        )
    }
}

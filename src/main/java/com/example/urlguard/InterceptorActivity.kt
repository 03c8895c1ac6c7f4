package com.example.urlguard

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlin.math.min

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Trampoline activity that receives link opens from other apps.
 *
 * Flow:
 *  1. Pull the link out of the incoming Intent.
 *  2. Run [UrlScorer] in a coroutine with the configured timeout.
 *  3. On success:
 *       score >= blockThreshold       -> warning screen
 *       score >= warnThreshold        -> warning screen
 *       "reviewOnly" extra set        -> review screen
 *       otherwise                     -> brief toast -> open in real browser -> finish
 *  4. On failure (network, timeout):
 *       honor [Settings.failOpen] unless the "reviewOnly" extra is set.
 *  5. [InterceptorActivity.tookMs] holds the time the check took on this
 *     device, surfaced in the no-warning toast and the details dialog.
 */
class InterceptorActivity : AppCompatActivity() {

    private var progressDialog: AlertDialog? = null
    /** Elapsed wall time of this activity's scan, including cache hits. */
    private var tookMs: Long = 0L

    /**
     * Each open runs one scan; with no link, finish() stops here, before any coroutine or dialog
     * is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = extractUri(intent)
        if (url == null) {
            toast("To.Report: no link found")
            finish()
            return
        }

        // Best-effort source package resolution via the referrer convention
        // (android-app://<package>). Many apps omit this; absence is fine.
        val sourceApp = referrer?.let { ref ->
            if (ref.scheme == "android-app") ref.host else null
        }
        val settings = Settings(this)

        // Only flash a spinner if the scan genuinely takes a beat; fast
        // lookups finish before this fires, avoiding a flicker.
        val spinnerJob = lifecycleScope.launch {
            // A scan that ends within 300 ms cancels this job during the delay, so no dialog is
            // ever shown.
            delay(300)
            progressDialog = AlertDialog.Builder(this@InterceptorActivity)
                .setMessage("Checking ${url.host ?: "link"}…")
                .setCancelable(false)
                .show()
        }

        lifecycleScope.launch {
            val t0 = SystemClock.elapsedRealtime()
            val result = runCatching {
                // The extra 500 ms lets the scorer's own timeout fire first. If this outer limit
                // expires, withTimeout throws, runCatching captures it, and handleFailure takes
                // over.
                withTimeout(settings.timeoutMs + 500L) {
                    UrlScorer.score(this@InterceptorActivity, url.toString())
                }
            }
            // Cancel first, so a spinner still waiting on its delay never appears. Then dismiss
            // one that is already showing.
            spinnerJob.cancel()
            progressDialog?.dismiss()
            // Return before any UI work or browser launch once the activity is going away.
            if (isFinishing || isDestroyed) return@launch  // user closed the app mid-check
            // Set before fold, because both branches read tookMs through timing().
            tookMs = SystemClock.elapsedRealtime() - t0

            result.fold(
                onSuccess = { verdict -> handleVerdict(url, verdict, sourceApp, settings) },
                onFailure = { err -> handleFailure(url, err, settings) },
            )
        }
    }

    private fun handleVerdict(url: Uri, v: Verdict, sourceApp: String?, settings: Settings) {
        val block = settings.blockThreshold
        // Clamped so warn never exceeds block. With block 70 and warn 90, warn becomes 70. Scores
        // of 70 or more then take the block branch first, and the suspicious band is empty.
        val warn = min(settings.warnThreshold, block)
        when {
            v.score >= block -> showWarning(url, v, sourceApp, malicious = true)
            v.score >= warn -> showWarning(url, v, sourceApp, malicious = false)
            // Reached only when the score is below warn. Review mode shows a screen instead of
            // opening the link.
            intent.getBooleanExtra("reviewOnly", false) -> showReview(
                url = url,
                title = "Take a moment before opening",
                detail = "This link previously triggered a warning. A new check doesn’t guarantee it is safe. Contact the sender another way if you are unsure.",
                verdict = v
            )
            else -> {
                // Happy path: quick confirmation so users know the scan ran,
                // then forward to the user's browser.
                toast("✅ ${v.label} · risk ${v.score}/100 · ${url.host} · ${timing(v)}")
                openAndFinish(url)
            }
        }
    }

    private fun handleFailure(url: Uri, err: Throwable, settings: Settings) {
        // Falls back to the exception's class name when it has no message.
        val reason = err.message ?: err.javaClass.simpleName
        // The reviewOnly extra overrides failOpen, so a failed recheck never opens the link
        // silently.
        if (settings.failOpen && !intent.getBooleanExtra("reviewOnly", false)) {
            toast("⚠️ Couldn't check link ($reason, ${timing()}) — opening")
            openAndFinish(url)
        } else {
            showReview(
                url = url,
                title = "We couldn’t check this link",
                detail = "The scanner didn’t answer. It’s best to go back and try again later. Don’t enter passwords or payment details if you’re unsure.",
                verdict = null
            )
        }
    }

    /**
     * Stamp a scan duration onto toasts / details. Cache hits are called out
     * explicitly.
     */
    private fun timing(v: Verdict? = null): String =
        if (v?.cached == true) "$tookMs ms, cached" else "$tookMs ms"

    // ---- UI ----------------------------------------------------------

    private fun showWarning(url: Uri, v: Verdict, sourceApp: String?, malicious: Boolean) {
        showReview(
            url = url,
            title = if (malicious) "This link may be harmful" else "This link looks suspicious",
            detail = "Don’t open this link or enter passwords or payment details. If you know the sender, call them or ask someone you trust for help.",
            verdict = v
        )
    }

    private fun showReview(url: Uri, title: String, detail: String, verdict: Verdict?) {
        val ui = CalmUi(this)
        val content = ui.column(24)

        content.addView(ui.text("To.Report  ·  LINK WARNING", 15f, strong = true, color = ui.green))
        ui.gap(content, 28)

        val warningCard = ui.card(content, Color.rgb(255, 239, 218))
        warningCard.addView(ui.text("!  TAKE A MOMENT", 15f, strong = true, color = Color.rgb(113, 75, 25)))
        ui.gap(warningCard, 12)
        warningCard.addView(ui.text(title, 30f, strong = true))
        ui.gap(warningCard, 16)

        warningCard.addView(ui.text(url.host ?: "Unknown website", 20f, strong = true))
        ui.gap(warningCard, 16)
        warningCard.addView(ui.text(detail, 20f))

        // Finishes without forwarding, so the link is not opened.
        content.addView(ui.button("Go back without opening") { finish() })

        ui.gap(content, 16)
        content.addView(ui.text(
            "The link has not been opened by To.Report. We can’t stop it from being opened in another app.",
            17f,
            color = ui.muted
        ))

        content.addView(ui.button("See link details", emphasized = false) {
            val detailsText = buildString {
                append(url.toString())
                if (verdict != null) {
                    append("\n\nRisk score: ").append(verdict.score).append("/100")
                    append("\nCheck: ").append(timing(verdict))
                    // Each reason goes on its own line. An empty reason list adds only the
                    // newline.
                    append('\n').append(verdict.reasons.joinToString("\n"))
                    // A verdict without timing contributes an empty string.
                    append("\n\n").append(verdict.timing?.summary().orEmpty())
                }
            }
            AlertDialog.Builder(this)
                .setTitle("Link details")
                .setMessage(detailsText)
                .setPositiveButton("Close", null)
                .setNeutralButton("Open anyway") { _, _ ->
                    AlertDialog.Builder(this)
                        .setTitle("Open despite the warning?")
                        .setMessage("This could expose you to a scam. Only continue if you understand the risk.")
                        .setPositiveButton("Go back") { _, _ -> finish() }
                        .setNegativeButton("Open link") { _, _ -> openAndFinish(url) }
                        .show()
                }
                .show()
        })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(ui.cream)
            // Stretches the column to the full screen height when the content is shorter.
            isFillViewport = true
            addView(content)
        })
    }

    private fun openAndFinish(url: Uri) {
        // The activity finishes whether or not the forwarder managed to open anything.
        BrowserForwarder.forward(this, url)
        finish()
    }

    private fun toast(text: String) {
        // The application context lets the toast outlive the finish() that often follows it.
        Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        // A dialog still showing at destroy time is dismissed here; otherwise its window would
        // outlive the activity.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        /**
         * Pull a URL out of either a plain `ACTION_VIEW` intent (data) or an
         * `ACTION_SEND` intent (text that *contains* one).
         */
        fun extractUri(intent: Intent?): Uri? {
            if (intent == null) return null
            return when (intent.action) {
                Intent.ACTION_VIEW -> {
                    val data = intent.data
                    // Only http and https data is accepted. Any other scheme returns null, which
                    // onCreate reports as no link.
                    if (data != null && (data.scheme == "http" || data.scheme == "https")) data else null
                }
                Intent.ACTION_SEND -> {
                    val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
                    // Only the first link in the shared text is checked. LinkExtractor adds the
                    // scheme shared text often lacks and skips filenames and numbers.
                    val withScheme = LinkExtractor.extract(text).firstOrNull() ?: return null
                    Uri.parse(withScheme)
                }
                else -> null
            }
        }
    }
}

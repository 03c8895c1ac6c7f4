/*
 * Posts user-facing notifications about scanned links: warnings for risky links, notices when a
 * scan could not finish, and practice messages for a self-test. warn and checkFailed both call
 * ensureChannel and then canWarn before building anything, so the channel exists when canWarn
 * reads its importance. canWarn turns delivery down when notifications are off, when the
 * notification permission is missing on API 33+, or when the user has set the warning channel to
 * none. The permission is checked again right before each notify call, and each kind of
 * notification uses its own id scheme so that reposts replace rather than pile up.
 */
package com.example.urlguard

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notifier {
    /**
     * Channel shared by warn and checkFailed; canWarn reads this channel's importance, so blocking
     * it silences both.
     */
    private const val CHANNEL = "link_warnings"
    private const val SELFTEST_CHANNEL = "selftest"
    const val SELFTEST_TAG = "urlguard-selftest"

    /**
     * Display names for common messaging apps, consulted before the package manager so these
     * labels come out the same on every device.
     */
    internal val knownApps = mapOf(
        "com.whatsapp" to "WhatsApp",
        "com.whatsapp.w4b" to "WhatsApp Business",
        "org.telegram.messenger" to "Telegram",
        "org.thoughtcrime.securesms" to "Signal",
        "com.google.android.apps.messaging" to "Messages",
        "com.samsung.android.messaging" to "Samsung Messages",
        "com.google.android.gm" to "Gmail",
        "com.microsoft.office.outlook" to "Outlook",
        "com.facebook.orca" to "Messenger",
        "com.instagram.android" to "Instagram",
        "com.slack" to "Slack",
        "com.microsoft.teams" to "Teams"
    )

    /**
     * Returns the mapped name for a known package, otherwise the installed app's label; if that
     * lookup throws, the package name itself is returned, e.g. an uninstalled "a.b" gives "a.b".
     */
    fun appLabel(context: Context, pkg: String): String = knownApps[pkg] ?: runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    /**
     * Order matters only for speed; any one failing check returns false. On API 26+ a null channel
     * still counts as deliverable, which is why callers create the channel first.
     */
    fun canWarn(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        if (Build.VERSION.SDK_INT >= 26) {
            val ch = context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(CHANNEL)
            if (ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    /** Tell the user a link's scan could not be completed rather than staying silent. */
    fun checkFailed(context: Context, host: String, sourceApp: String) {
        ensureChannel(context)
        if (!canWarn(context)) return
        // Request code 0 with FLAG_UPDATE_CURRENT means every failure notice shares one
        // PendingIntent that opens the main screen.
        val open = PendingIntent.getActivity(context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Link could not be checked")
            .setContentText("$host · $sourceApp — scanner unavailable; the link was not blocked.")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // Tag plus host hash gives one failure notice per host, kept apart from warn's untagged
        // ids; a repeated failure for the same host replaces the earlier one.
        NotificationManagerCompat.from(context).notify("check-failed", host.hashCode(), note)
    }

    /**
     * Posts a practice notification on the self-test channel. Returns false
     * when notifications, the channel or the notification permission disable
     * delivery.
     */
    fun postSelfTest(context: Context, text: String): Boolean {
        // Re-creating a channel that already exists leaves any importance the user chose in place,
        // so the check below still sees a channel the user has turned off.
        if (Build.VERSION.SDK_INT >= 26) {
            val ch = NotificationChannel(SELFTEST_CHANNEL, "Self-test messages",
                NotificationManager.IMPORTANCE_DEFAULT)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(SELFTEST_CHANNEL)
            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false

        val n = NotificationCompat.Builder(context, SELFTEST_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("To.Report practice message")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        // Current time truncated to Int serves as the id, so successive self-tests get their own
        // entries instead of replacing each other.
        NotificationManagerCompat.from(context).notify(SELFTEST_TAG,
            System.currentTimeMillis().toInt(), n)
        return true
    }

    /**
     * Importance HIGH applies only when the channel is first created; after that the user's
     * settings win.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            val ch = NotificationChannel(CHANNEL, "Dangerous link warnings",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Warnings about suspicious links in messages you receive"
            }
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
    }

    fun warn(
        context: Context,
        url: String,
        sourceApp: String,
        sender: String?,
        malicious: Boolean,
    ) {
        ensureChannel(context)
        if (!canWarn(context)) {
            return
        }
        // Falls back to the whole URL string when no host can be parsed, such as for a scheme-less
        // text.
        val host = Uri.parse(url).host ?: url
        // A null or blank sender shows just the app name, e.g. "Slack"; otherwise "Alice · Slack".
        val from = if (sender.isNullOrBlank()) sourceApp else "$sender · $sourceApp"

        val title = if (malicious) "Stop \u2014 this link may be harmful"
                    else "Be careful with this link"

        val body = buildString {
            append("From "); append(from); append('\n')
            append(host); append("\n\n")
            append("Don\u2019t open it or enter passwords or payment details. Check with the sender another way. This link has not been blocked.")
        }

        // Tapping (or the action) opens the review screen for this link.
        val open = Intent(context, InterceptorActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
            .putExtra("reviewOnly", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The URL hash is both the PendingIntent request code and the notification id, so warning
        // about the same URL again replaces the earlier notification and its review intent.
        val id = url.hashCode()
        val openPi = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText("$sourceApp · Don\u2019t open it. Tap for guidance.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(openPi)
            .addAction(0, "Review link", openPi)
            .build()
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        NotificationManagerCompat.from(context).notify(id, note)
    }
}

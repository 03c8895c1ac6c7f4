package com.example.urlguard

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import java.text.DateFormat
import java.util.Date

/**
 * The launcher screen: notification access and warning status, consent and the notification
 * scanning switch, the last check and a practice message. Rebuilt on every resume, so what the
 * listener recorded meanwhile shows.
 */
class MainActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        val settings = Settings(this)
        val ui = CalmUi(this)
        val content = ui.column(24)
        content.addView(ui.text("To.Report", 28f, strong = true, color = ui.green))
        content.addView(ui.text("Checks links before they open, and links in notifications from the apps you choose.", 18f, color = ui.muted))
        ui.gap(content, 16)

        val access = packageName in NotificationManagerCompat.getEnabledListenerPackages(this)
        val card = ui.card(content, Color.rgb(232, 245, 233))
        card.addView(ui.text("Notification access: ${if (access) "on" else "off"}", 18f))
        card.addView(ui.text("Warnings can be shown: ${if (Notifier.canWarn(this)) "yes" else "no"}", 18f))
        card.addView(ui.text("Notification checks: ${if (settings.scanNotifications) "on" else "off"}", 18f))

        if (!settings.notificationConsent) {
            ui.gap(content, 16)
            content.addView(ui.text("To check links in notifications, To.Report reads the text of notifications from the apps you choose and sends their links to the scanner set in Settings.", 17f))
            content.addView(ui.button("I agree, check my notifications") {
                settings.notificationConsent = true
                settings.scanNotifications = true
                render()
            })
        } else {
            val on = settings.scanNotifications
            content.addView(ui.button(if (on) "Turn notification checks off" else "Turn notification checks on", emphasized = on) {
                settings.scanNotifications = !on
                render()
            })
        }
        content.addView(ui.button("Open notification access settings", emphasized = false) {
            startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        })
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            content.addView(ui.button("Allow warning notifications", emphasized = false) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            })
        }

        val status = getSharedPreferences("notification_status", MODE_PRIVATE)
        ui.gap(content, 24)
        content.addView(ui.text("Last check", 20f, strong = true))
        content.addView(ui.text(status.getString("lastCheck", null)
            ?.let { "$it\n${at(status.getLong("lastCheckedAt", 0L))}" }
            ?: "No link from a notification checked yet", 17f))
        content.addView(ui.text(getSharedPreferences("scan_timing", MODE_PRIVATE)
            .getString("summary", null) ?: "No scan yet", 15f, color = ui.muted))

        ui.gap(content, 24)
        content.addView(ui.text("Practice message", 20f, strong = true))
        content.addView(ui.text(practiceResult(status), 17f))
        content.addView(ui.button("Send a practice message", emphasized = false) {
            if (!Notifier.postSelfTest(this, "Practice: your parcel is waiting. Confirm your address at $PRACTICE_LINK")) {
                Toast.makeText(this, "Notifications are off, so the practice message can't be shown", Toast.LENGTH_LONG).show()
            }
        })
        content.addView(ui.button("Settings", emphasized = false) {
            startActivity(Intent(this, SettingsActivity::class.java))
        })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(ui.cream)
            isFillViewport = true
            addView(content)
        })
    }

    private fun practiceResult(status: SharedPreferences): String {
        val at = status.getLong("lastTestAt", 0L)
        if (at == 0L) return "Not sent yet"
        return when {
            status.getBoolean("lastTestFailed", false) -> "The practice link could not be checked"
            status.getBoolean("lastTestWarned", false) -> "The practice link was caught and warned about"
            else -> "The practice link was checked but not warned about"
        } + "\n${at(at)}"
    }

    private fun at(millis: Long): String = DateFormat.getDateTimeInstance().format(Date(millis))

    companion object {
        /** Looks risky to the checks; the reserved .example domain never resolves. */
        const val PRACTICE_LINK = "http://paypal.account-verify.example/login"
    }
}

package com.example.urlguard

import android.content.Context
import android.content.SharedPreferences

class Settings(context: Context) {
    /**
     * MODE_PRIVATE keeps these preferences readable only by this app.
     */
    private val p = context.getSharedPreferences("urlguard", Context.MODE_PRIVATE)
    private val ownPackage = context.packageName

    /**
     * The value is trimmed on write and again on read, so stored whitespace never reaches a
     * request.
     */
    var endpoint: String
        get() = p.getString("endpoint", "https://api.typesafe.ai/v1/systemone")!!.trim()
        set(v) = p.edit().putString("endpoint", v.trim()).apply()

    /**
     * A blank or whitespace-only stored key falls back to DEFAULT_API_KEY.
     */
    var apiKey: String
        get() = p.getString("apiKey", "")!!.trim().ifBlank { DEFAULT_API_KEY }
        set(v) = p.edit().putString("apiKey", v.trim()).apply()

    /** Browser package that real links get forwarded to. */
    var forwardBrowser: String
        get() = p.getString("forwardBrowser", "")!!
        set(v) = p.edit().putString("forwardBrowser", v).apply()

    /** Risk score at which a link is called "suspicious". */
    var warnThreshold: Int
        get() = p.getInt("warn", 40)
        set(v) = p.edit().putInt("warn", v).apply()

    /** Risk score at which a link is called "malicious". */
    var blockThreshold: Int
        get() = p.getInt("block", 70)
        set(v) = p.edit().putInt("block", v).apply()

    /** Let links through when the scan cannot be completed. */
    var failOpen: Boolean
        get() = p.getBoolean("failOpen", true)
        set(v) = p.edit().putBoolean("failOpen", v).apply()

    var timeoutMs: Int
        get() = p.getInt("timeoutMs", 4000)
        set(v) = p.edit().putInt("timeoutMs", v).apply()

    /** Notification scanning stays disabled until consent is recorded. */
    var notificationConsent: Boolean
        get() = p.getBoolean("notificationConsent", false)
        set(v) = p.edit().putBoolean("notificationConsent", v).apply()

    /** Explicit opt-in required to scan notification text. */
    var scanNotifications: Boolean
        get() = notificationConsent && p.getBoolean("scanNotifications", false)
        set(v) = p.edit().putBoolean("scanNotifications", v).apply()

    /** Applications users may explicitly select for notification scanning. */
    var notificationApps: Set<String>
        get() = p.getStringSet("notificationApps", setOf(
            "com.whatsapp", "com.google.android.gm",
            "com.google.android.apps.messaging", "com.samsung.android.messaging")
        )!!.toSet()
        set(v) = p.edit().putStringSet("notificationApps", v.toSet()).apply()

    /** Whether a queued or direct notification should enter the scanner. */
    fun acceptsNotification(sourcePackage: String, selfTest: Boolean = false): Boolean = when {
        // With scanning off, everything is rejected, including self-tests from this app.
        !scanNotifications -> false
        // The app's own notifications are accepted only as self-tests,
        // without needing to be in the user-selected applications.
        sourcePackage == ownPackage -> selfTest
        else -> sourcePackage in notificationApps
    }

    /** Show the verdict in a toast when the link is judged safe too. Off by default. */
    var toastSafe: Boolean
        get() = p.getBoolean("toastSafe", false)
        set(v) = p.edit().putBoolean("toastSafe", v).apply()

    /** Hide the original of a malicious link. Off by default. */
    var hideMaliciousOriginal: Boolean
        get() = p.getBoolean("hideMaliciousOriginal", false)
        set(v) = p.edit().putBoolean("hideMaliciousOriginal", v).apply()

    companion object {
        /** Used when no API key is configured. */
        private const val DEFAULT_API_KEY = "YOUR_API_KEY"
    }
}

package com.example.urlguard

import android.os.SystemClock

/**
 * Short-lived de-duplication: a URL seen again within the window is not
 * reported a second time.
 */
object Seen {
    private const val WINDOW_MS = 10 * 60 * 1000L
    /**
     * Access order (true) means the oldest-looked-up URL is dropped once more than 500 are held.
     */
    private val seen = object : LinkedHashMap<String, Long>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?) = size > 500
    }

    @Synchronized
    fun firstTime(url: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = seen[url]
        // A repeat inside the window does not refresh the timestamp, so the window counts from the
        // last report. elapsedRealtime ignores wall-clock changes.
        if (last != null && now - last < WINDOW_MS) return false
        seen[url] = now
        return true
    }

    /** Forget a URL so the same link can be scanned again. */
    @Synchronized
    fun forget(url: String) {
        seen.remove(url)
    }

    @Synchronized
    fun clear() = seen.clear()
}

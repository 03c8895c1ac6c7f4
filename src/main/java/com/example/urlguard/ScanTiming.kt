/*
 * Holds one scan's timing split into phases in nanoseconds and renders it as a millisecond report.
 * Any time not covered by the measured phases appears as overhead.
 */
package com.example.urlguard

import java.util.Locale

/** Breakdown of a scan's timing, in nanoseconds. */
data class ScanTiming(
    val mode: String,
    val totalNs: Long,
    val connectNs: Long = 0L,
    val sendNs: Long = 0L,
    val waitNs: Long = 0L,
    val readNs: Long = 0L,
    val parseNs: Long = 0L,
) {
    /**
     * Remainder after subtracting every phase, clamped at zero; e.g. total 120 ms minus
     * 30+5+60+10+5 ms leaves 10 ms.
     */
    val overheadNs: Long
        get() = (totalNs - connectNs - sendNs - waitNs - readNs - parseNs).coerceAtLeast(0L)

    /**
     * Locale.US keeps the decimal point a dot; 1,234,567 ns formats as "1.2".
     */
    private fun ms(ns: Long): String = String.format(Locale.US, "%.1f", ns / 1e6)

    fun summary(): String = buildString {
        append(ms(totalNs)); append(" ms total · "); append(mode); append('\n')
        append("Connection (DNS/TCP/TLS or reuse): "); append(ms(connectNs)); append(" ms\n")
        append("Request write: "); append(ms(sendNs)); append(" ms\n")
        append("Wait for response headers: "); append(ms(waitNs)); append(" ms\n")
        append("Read response: "); append(ms(readNs)); append(" ms\n")
        append("Parse response: "); append(ms(parseNs)); append(" ms\n")
        append("App setup / scheduling: "); append(ms(overheadNs)); append(" ms\n")
        append(
            "Response wait includes network transit, any buffered upload, and server work; " +
                "server processing alone is not measured."
        )
    }
}

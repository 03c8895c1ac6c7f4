/*
 * Holds one scan result: a score and label, plus optional reasons, source, cache flag and timing.
 */
package com.example.urlguard

data class Verdict(
    val score: Int,
    val label: String,
    val reasons: List<String> = emptyList(),
    val source: String = "",
    /** Served from the cache. */
    val cached: Boolean = false,
    val timing: ScanTiming? = null,
)

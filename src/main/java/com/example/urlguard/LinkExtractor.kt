package com.example.urlguard

/**
 * Pulls openable `http(s)` links out of arbitrary text.
 *
 * `Patterns.WEB_URL` also matches bare domains without a scheme, so we scan
 * with it and prepend `https://` to schemeless matches. Duplicates are
 * dropped while keeping the order of first appearance.
 */
object LinkExtractor {

    /**
     * Filenames dressed up as URLs: `Patterns.WEB_URL` happily matches
     * "report.pdf" (the tail looks like a domain). Anything without a scheme
     * whose final "TLD" is one of these is a filename, not a link.
     */
    private val FILE_EXTENSIONS = setOf(
        "txt", "pdf", "jpg", "jpeg", "png", "gif", "doc", "docx", "xls", "xlsx",
        "ppt", "pptx", "mp3", "mp4", "wav", "csv", "json", "apk", "heic", "webp"
    )

    fun extract(text: String): List<String> {
        val results = LinkedHashSet<String>()
        val matcher = android.util.Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            // Strips sentence punctuation the matcher took in. The whole run is removed, e.g.
            // "example.com)." becomes "example.com".
            val raw = matcher.group().trimEnd('.', ',', ')', ']', '!', '?', ';', ':', '"', '\'')
            val hasScheme = raw.startsWith("http://", ignoreCase = true) ||
                raw.startsWith("https://", ignoreCase = true)
            val url = if (hasScheme) raw else "https://$raw"
            // Schemeless matches need a real-looking host, or regular prose
            // (decimal numbers like "3.14", abbreviations) slips through.
            if (!hasScheme && !looksLikeBareLink(raw)) continue
            results.add(url)
        }
        return results.toList()
    }

    /**
     * True if [raw] (schemeless match) has either a "www." prefix or a
     * multi-character, all-letter TLD that isn't a known file extension.
     */
    private fun looksLikeBareLink(raw: String): Boolean {
        // Keeps only the host, lowercased. "Example.COM:8080/x" becomes "example.com".
        val host = raw.substringBefore('/').substringBefore('?').substringBefore(':').lowercase()
        if (host.startsWith("www.")) return true
        // A host with no dot yields "", which fails the length check. "3.14" fails the letters
        // check, and "report.pdf" fails on the extension list.
        val tld = host.substringAfterLast('.', "")
        return tld.length >= 2 && tld.all { it.isLetter() } && tld !in FILE_EXTENSIONS
    }
}

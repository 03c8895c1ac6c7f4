package com.example.urlguard

import android.net.Uri

/**
 * On-device scoring from the URL text alone, used when no scanner endpoint is set. Each sign of
 * phishing, impersonation, credential theft or malware adds points and one reason.
 */
object LocalHeuristics {
    private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")
    private val BRANDS = listOf(
        "paypal", "apple", "google", "microsoft", "amazon", "netflix", "facebook", "whatsapp", "instagram"
    )
    private val CREDENTIAL_WORDS = listOf(
        "login", "signin", "sign-in", "verify", "account", "password", "secure", "wallet", "confirm"
    )
    private val RISKY_TLDS = setOf("zip", "mov", "xyz", "top", "tk", "ml", "ga", "cf", "gq", "click", "work", "loan")
    private val SHORTENERS = setOf("bit.ly", "tinyurl.com", "t.co", "goo.gl", "is.gd", "ow.ly", "cutt.ly", "rb.gy")
    private val DOWNLOADS = setOf("apk", "exe", "scr", "bat", "msi", "jar", "dmg", "vbs")
    /** Second-level labels under a country code, as in "amazon.co.uk". */
    private val COUNTRY_SECOND_LEVEL = setOf("co", "com", "org", "net", "ac", "gov", "edu")

    fun score(url: String): Verdict {
        val uri = Uri.parse(url)
        val host = uri.host.orEmpty().lowercase().trimEnd('.')
        val labels = host.split('.')
        val site = siteName(labels)
        val path = uri.path.orEmpty().lowercase()
        val reasons = ArrayList<String>()
        var score = 0
        fun sign(points: Int, reason: String) {
            score += points
            reasons += reason
        }

        if (uri.scheme.equals("http", ignoreCase = true)) sign(10, "The link is not encrypted (http)")
        if (IPV4.matches(host) || host.startsWith("[")) sign(30, "It goes to a bare IP address instead of a named site")
        if (uri.encodedUserInfo != null) sign(30, "Text before '@' hides the real site")
        if (labels.any { it.startsWith("xn--") }) sign(25, "It uses look-alike letters (punycode)")
        BRANDS.firstOrNull { it in host && site != it }
            ?.let { sign(30, "It names $it but is not $it's site") }
        CREDENTIAL_WORDS.firstOrNull { it in host || it in path }
            ?.let { sign(20, "It asks for sign-in or account details (\"$it\")") }
        if (labels.last() in RISKY_TLDS) sign(15, "Its ending .${labels.last()} is common in scams")
        if (host in SHORTENERS) sign(15, "A short link hides where it really goes")
        if (path.substringAfterLast('.', "") in DOWNLOADS) sign(35, "It downloads an app or program")
        if (labels.size >= 5) sign(15, "Many sub-domains push the real site out of view")
        if (uri.port != -1) sign(10, "It uses an unusual port")
        if (url.length > 120) sign(10, "The link is unusually long")

        val capped = score.coerceIn(0, 100)
        return Verdict(capped, UrlScorer.labelFor(capped), reasons, "on-device heuristics")
    }

    /** The label that names the site: "example" in "www.example.com" and "example.co.uk". */
    private fun siteName(labels: List<String>): String {
        val n = labels.size
        val countryPair = n >= 3 && labels[n - 1].length == 2 && labels[n - 2] in COUNTRY_SECOND_LEVEL
        return labels.getOrElse(n - if (countryPair) 3 else 2) { "" }
    }
}

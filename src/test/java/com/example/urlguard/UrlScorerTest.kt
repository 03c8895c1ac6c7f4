/*
 * Checks UrlScorer and LocalHeuristics under Robolectric: on-device scoring when no endpoint is
 * set, the result cache and its saved timing summary, and the remote path against a local
 * ScannerStub, including key and timeout failures. It also covers the bounds on scanner answers
 * and response size, the endpoint rules for debuggable and release builds, and the typesafe
 * request and answer shape. Before each test, setUp empties the cache and blanks the endpoint, so
 * every test starts on the on-device path unless it sets an endpoint.
 */
package com.example.urlguard

import android.content.pm.ApplicationInfo
import com.example.urlguard.stubs.ScannerStub
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlScorerTest {
    private val settings by lazy { Settings(app) }

    @Before
    fun setUp() {
        // Without this, a URL scored in an earlier test could come back cached and break the first
        // assertFalse in the cache test.
        UrlScorer.clearCache()
        settings.endpoint = ""
    }

    /**
     * score is called inside runBlocking, so the scan has finished before any assertion runs.
     */
    private fun score(url: String) = runBlocking { UrlScorer.score(app, url) }

    private fun reasons(url: String) = LocalHeuristics.score(url).reasons

    @Test
    fun blankEndpointScoresOnTheDeviceFromTheUrlText() {
        val plain = score("https://www.example.com/about")
        assertEquals(0, plain.score)
        assertEquals("safe", plain.label)
        assertEquals("on-device heuristics", plain.source)

        val suspicious = score("http://account-verify.example.xyz/")
        // These are exact totals from LocalHeuristics' weights, so changing any weight means
        // updating 45 and 100 here.
        assertEquals(45, suspicious.score)
        assertEquals("suspicious", suspicious.label)
        assertEquals(3, suspicious.reasons.size)

        val malicious = score("http://paypal.account-verify.example.xyz/login.apk")
        assertEquals(100, malicious.score)
        assertEquals("malicious", malicious.label)
        assertTrue("It names paypal but is not paypal's site" in malicious.reasons)
    }

    @Test
    fun repeatWithinTenMinutesIsServedFromCacheAndTimingIsSaved() {
        val url = "http://account-verify.example.xyz/"
        // The first call must miss the cache and the second must hit it. The hit still writes a
        // summary into the scan_timing preferences, and forceRefresh goes past the cache.
        assertFalse(score(url).cached)
        val again = score(url)
        assertTrue(again.cached)
        assertEquals("cache", again.timing!!.mode)
        val saved = app.getSharedPreferences("scan_timing", 0).getString("summary", "")!!
        assertTrue(saved.contains("ms total · cache"))
        assertFalse(runBlocking { UrlScorer.score(app, url, forceRefresh = true) }.cached)
    }

    @Test
    fun hostTricksAreEachFlagged() {
        assertTrue("It goes to a bare IP address instead of a named site" in reasons("https://192.0.2.7/"))
        assertTrue("Text before '@' hides the real site" in reasons("https://bank.example@evil.example/"))
        assertTrue("It uses look-alike letters (punycode)" in reasons("https://xn--pypal-4ve.com/"))
        assertTrue("Many sub-domains push the real site out of view" in reasons("https://a.b.c.d.example.com/"))
        assertTrue("It uses an unusual port" in reasons("https://example.com:8443/"))
    }

    @Test
    fun brandIsImpersonationOnlyOffItsOwnSite() {
        // The brand's own sites, including a country domain, give no reasons at all. The same name
        // placed at the front of another host is flagged as impersonation.
        assertEquals(emptyList<String>(), reasons("https://www.paypal.com/"))
        assertEquals(emptyList<String>(), reasons("https://www.amazon.co.uk/"))
        assertEquals(listOf("It names amazon but is not amazon's site"), reasons("https://amazon.co.uk.example/"))
    }

    @Test
    fun pathAndEndingSignsAreFlagged() {
        // Each URL trips exactly one rule, so whole lists are compared. Update.APK shows the
        // ending check ignores case, and 120 extra letters make the URL long enough for the length
        // rule.
        assertEquals(listOf("It asks for sign-in or account details (\"password\")"), reasons("https://example.com/reset/password"))
        assertEquals(listOf("It downloads an app or program"), reasons("https://example.com/files/Update.APK"))
        assertEquals(listOf("A short link hides where it really goes"), reasons("https://bit.ly/3xYz"))
        assertEquals(listOf("Its ending .zip is common in scams"), reasons("https://photos.zip/"))
        assertEquals(listOf("The link is unusually long"), reasons("https://example.com/" + "a".repeat(120)))
    }

    @Test
    fun remoteScannerScoresWithTheRightKeyOnly() {
        val server = ScannerStub.start(0, "test-key")
        try {
            settings.endpoint = "http://127.0.0.1:${server.address.port}/scan"
            settings.apiKey = "test-key"
            // Traced through ScannerStub: "login" adds 2 and the missing https adds 1, giving 3 on
            // a scale of 10. UrlScorer scales that to 30, and the stub's verdict "clean" (anything
            // under 4) comes through as the label.
            val v = score("http://example.com/login")
            assertEquals(30, v.score)
            assertEquals("clean", v.label)
            assertEquals(listOf("scam word: login", "no TLS"), v.reasons)
            assertEquals("network", v.timing!!.mode)

            settings.apiKey = "wrong-key"
            // A wrong key gets 401 from the stub, and UrlScorer surfaces it as an IOException
            // naming the status.
            val e = assertThrows(IOException::class.java) { score("http://example.com/login") }
            assertEquals("JEV returned HTTP 401", e.message)
        } finally {
            server.stop(0)
        }
        // A server that never answers fails the scan once the timeout passes.
        ServerSocket(0).use { silent ->
            settings.endpoint = "http://127.0.0.1:${silent.localPort}/scan"
            // The socket is bound but never accepted, so the OS completes the connection yet no
            // answer ever comes. The 300 ms timeout keeps the test short.
            settings.timeoutMs = 300
            assertThrows(IOException::class.java) { score("http://example.com/login") }
        }
    }

    @Test
    fun parseScalesScoresAndRejectsBadAnswers() {
        // 7 on a scale of 10 becomes 70 out of 100, which lands in the malicious band.
        val scaled = UrlScorer.parse("""{"score": 7, "scale": 10}""")
        assertEquals(70, scaled.score)
        assertEquals("malicious", scaled.label)
        val reasons = (1..12).joinToString(",") { "\"r$it\"" }
        // Thirteen reasons, one of them empty, come back as 9, and a 50-letter verdict comes back
        // as 40 characters, so both are bounded.
        val capped = UrlScorer.parse("""{"score": 5, "verdict": "${"v".repeat(50)}", "reasons": ["", $reasons]}""")
        assertEquals(9, capped.reasons.size)
        assertEquals(40, capped.label.length)
        // Each of these must throw: a score above its scale, no score, a scale that is not a
        // number, a negative score, a zero scale, and text that is not JSON.
        for (bad in listOf("""{"score": 11, "scale": 10}""", """{"verdict": "safe"}""",
            """{"score": 5, "scale": "ten"}""", """{"score": -1}""", """{"score": 1, "scale": 0}""", "not json")) {
            assertThrows(bad, Exception::class.java) { UrlScorer.parse(bad) }
        }
    }

    /**
     * Needs no network. It reports the declared Content-Length and serves body as its stream; -1
     * means the length is unknown.
     */
    private fun connection(body: ByteArray, declared: Long) = object : HttpURLConnection(URL("http://localhost/")) {
        override fun getContentLengthLong() = declared
        override fun getInputStream() = ByteArrayInputStream(body)
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    @Test
    fun responsesAboveTheLimitAreRefused() {
        val limit = 64 * 1024
        // Exactly the limit passes. One byte more, with the length unknown, fails while reading. A
        // declared length one over the limit fails even with a one-byte body, so the header alone
        // is enough to refuse.
        assertEquals(limit, UrlScorer.readLimited(connection(ByteArray(limit) { 'a'.code.toByte() }, -1), limit).length)
        assertThrows(IOException::class.java) { UrlScorer.readLimited(connection(ByteArray(limit + 1), -1), limit) }
        assertThrows(IOException::class.java) { UrlScorer.readLimited(connection(ByteArray(1), limit + 1L), limit) }
    }

    @Test
    fun endpointProblemAllowsHttpOnlyInDebuggableBuilds() {
        assertNull(UrlScorer.endpointProblem(app, ""))
        assertEquals("JEV endpoint must start with https://", UrlScorer.endpointProblem(app, "ftp://scan.example"))
        assertEquals("JEV endpoint has no host", UrlScorer.endpointProblem(app, "https:///v1"))
        assertNull(UrlScorer.endpointProblem(app, "http://127.0.0.1:8080/scan"))
        // Clearing FLAG_DEBUGGABLE makes the same check act as a release build: http is refused
        // and https still passes.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertEquals("JEV endpoint must use https:// in release builds", UrlScorer.endpointProblem(app, "http://scan.example"))
        assertNull(UrlScorer.endpointProblem(app, "https://scan.example"))
    }

    @Test
    fun typeSafeRequestAndAnswer() {
        // Host matching ignores case and accepts a trailing slash and a query. A host that merely
        // starts with the expected name is rejected.
        val endpoint = "https://API.typesafe.ai/v1/systemone/?x=1"
        assertTrue(UrlScorer.isTypeSafe(endpoint))
        assertFalse(UrlScorer.isTypeSafe("https://api.typesafe.ai.example/v1/systemone"))
        // requestBody picks the shape from the endpoint. The typesafe form sends the link as state
        // with a url_risk question of type noul; any other endpoint gets a plain url field.
        val body = UrlScorer.requestBody(endpoint, "https://a.example/")
        assertEquals("https://a.example/", body.getString("state"))
        assertEquals("noul", body.getJSONObject("questions").getJSONObject("url_risk").getString("type"))
        assertEquals("https://a.example/", UrlScorer.requestBody("https://scan.example", "https://a.example/").getString("url"))

        // A noul of 0.42 becomes 42, in the suspicious band. A missing answer, a wrong type, or a
        // value above 1 must throw IOException.
        val v = UrlScorer.parseTypeSafe("""{"answers": {"url_risk": {"type": "noul", "noul": 0.42}}}""")
        assertEquals(42, v.score)
        assertEquals("suspicious", v.label)
        for (bad in listOf("""{"answers": {}}""", """{"answers": {"url_risk": {"type": "text", "noul": 0.4}}}""",
            """{"answers": {"url_risk": {"type": "noul", "noul": 1.5}}}""")) {
            assertThrows(bad, IOException::class.java) { UrlScorer.parseTypeSafe(bad) }
        }
    }
}

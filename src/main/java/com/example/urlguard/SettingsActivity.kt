package com.example.urlguard

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows every Settings value and saves them together. Nothing is saved while the endpoint or a
 * number is rejected, so a half-valid form never reaches the checks.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = Settings(this)
        val ui = CalmUi(this)
        val content = ui.column(24)

        fun field(label: String, value: String, number: Boolean = false): EditText {
            ui.gap(content, 12)
            content.addView(ui.text(label, 17f, strong = true))
            return EditText(this).apply {
                setText(value)
                textSize = 18f
                inputType = if (number) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
                content.addView(this)
            }
        }
        fun check(label: String, value: Boolean) = CheckBox(this).apply {
            text = label
            textSize = 18f
            isChecked = value
            content.addView(this)
        }

        content.addView(ui.text("Settings", 28f, strong = true, color = ui.green))
        val endpoint = field("Scanner endpoint (blank: check on this phone)", s.endpoint)
        val apiKey = field("API key", s.apiKey)
        val warn = field("Warn from risk score", s.warnThreshold.toString(), number = true)
        val block = field("Harmful from risk score", s.blockThreshold.toString(), number = true)
        val timeout = field("Scanner timeout (ms)", s.timeoutMs.toString(), number = true)
        val browser = field("Browser to open links in (package; blank: any other browser)", s.forwardBrowser)
        ui.gap(content, 12)
        val failOpen = check("Open links when the check fails", s.failOpen)
        val toastSafe = check("Show a note for safe links too", s.toastSafe)
        val hide = check("Hide the original notification of a harmful link", s.hideMaliciousOriginal)

        ui.gap(content, 12)
        content.addView(ui.text("Check links in notifications from", 17f, strong = true))
        val chosen = s.notificationApps
        val apps = (Notifier.knownApps.keys + chosen).associateWith { Notifier.appLabel(this, it) }
            .entries.sortedBy { it.value.lowercase() }
            .associate { (pkg, label) -> pkg to check(label, pkg in chosen) }

        val message = ui.text("", 17f, strong = true)
        content.addView(ui.button("Save") {
            val numbers = listOf(warn, block, timeout).map { it.text.toString().trim().toIntOrNull() }
            val problem = UrlScorer.endpointProblem(this, endpoint.text.toString())
                ?: if (null in numbers) "Scores and timeout must be whole numbers" else null
            if (problem != null) {
                message.setTextColor(Color.rgb(183, 28, 28))
                message.text = "Not saved: $problem"
                return@button
            }
            val scanner = s.endpoint to s.apiKey
            s.endpoint = endpoint.text.toString()
            s.apiKey = apiKey.text.toString()
            s.warnThreshold = numbers[0]!!
            s.blockThreshold = numbers[1]!!
            s.timeoutMs = numbers[2]!!
            s.forwardBrowser = browser.text.toString().trim()
            s.failOpen = failOpen.isChecked
            s.toastSafe = toastSafe.isChecked
            s.hideMaliciousOriginal = hide.isChecked
            s.notificationApps = apps.filterValues { it.isChecked }.keys
            // Verdicts of the previous scanner must not be served for the new one.
            if (scanner != s.endpoint to s.apiKey) UrlScorer.clearCache()
            message.setTextColor(ui.green)
            message.text = "Saved"
        })
        content.addView(message)

        setContentView(ScrollView(this).apply {
            setBackgroundColor(ui.cream)
            addView(content)
        })
    }
}

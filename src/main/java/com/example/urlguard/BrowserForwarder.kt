package com.example.urlguard

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Hands a checked link on to a real browser. This app handles http(s) links itself, so a plain
 * VIEW intent would come straight back: the target package is always named.
 */
object BrowserForwarder {

    /** Returns false when no browser other than this app could take the link. */
    fun forward(context: Context, uri: Uri): Boolean {
        val view = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val own = context.packageName
        val pkg = Settings(context).forwardBrowser.takeIf { it.isNotBlank() && it != own }
            ?: context.packageManager.queryIntentActivities(view, 0)
                .map { it.activityInfo.packageName }
                .firstOrNull { it != own }
            ?: return false
        return try {
            context.startActivity(view.setPackage(pkg))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}

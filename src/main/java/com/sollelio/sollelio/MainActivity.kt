/*
 * Shows the web app in a WebView that WebViewScreen creates. On first composition it reads an
 * update JSON document off the main thread and shows UpdateDialog when that document's version
 * differs from the installed versionName. The WebView handed back through onWebViewReady is stored
 * in one field. onSaveInstanceState saves its history into the activity bundle, and onBackPressed
 * walks that history before leaving the activity. The bundle from onCreate is passed to
 * WebViewScreen.
 */
package com.sollelio.sollelio

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

class MainActivity : ComponentActivity() {

    /**
     * Holds the three fields read from the update document. message comes from optString, so it
     * can be empty.
     */
    data class UpdateInfo(val version: String, val message: String, val downloadLink: String)

    /**
     * updateUrl is a mutable companion field, so MainActivityTest points it at its local server
     * before launch.
     */
    companion object {
        // Where the update document is read from
        var updateUrl = "https://webapp.example/update.json"
    }

    // The WebView that WebViewScreen hands out, kept for saving its state and for back
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // remember keeps the value across recompositions but not across activity
                // recreation, so a recreated activity checks for an update again.
                var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
                // The Unit key runs this coroutine once when the content enters composition.
                LaunchedEffect(Unit) { updateInfo = readUpdateInfo() }

                WebViewScreen(onWebViewReady = { webView = it }, bundle = savedInstanceState)

                // The dialog is composed only while updateInfo is non-null. Both callbacks set it
                // back to null, which removes the dialog.
                updateInfo?.let { info ->
                    UpdateDialog(info, onDismiss = { updateInfo = null }, onUpdateClick = { link ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                        updateInfo = null
                    })
                }
            }
        }
    }

    // بررسی بروزرسانی: null when the versions match or the document can't be read
    private suspend fun readUpdateInfo(): UpdateInfo? = withContext(Dispatchers.IO) {
        // Any failure gives null: an unreachable server, an HTTP error that makes readText throw,
        // or a document without "version" or "downloadLink", where getString throws.
        try {
            val json = JSONObject(URL(updateUrl).readText())
            val info = UpdateInfo(json.getString("version"), json.optString("message"), json.getString("downloadLink"))
            // This is plain string inequality. A document version "2.0" against an installed "1.0"
            // yields info, and an equal string yields null.
            info.takeIf { it.version != packageManager.getPackageInfo(packageName, 0).versionName }
        } catch (e: Exception) {
            null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView's back/forward list into the same bundle that onCreate later
        // receives.
        webView?.saveState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The field is copied to a local first, because a mutable property cannot be smart-cast
        // after the null check.
        val view = webView
        if (view != null && view.canGoBack()) view.goBack() else super.onBackPressed()
    }
}

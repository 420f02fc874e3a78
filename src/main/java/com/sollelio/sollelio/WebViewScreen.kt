/*
 * Shows a full-screen WebView for a fixed web app, an offline screen, and a dialog that offers an
 * app update. Three pieces of Compose state (loading, progress, offline) are changed from inside
 * WebView callbacks, a lifecycle observer and a polling loop, and each change recomposes the
 * screen. Navigations first pass through handleExternalUrl, which either hands the link to another
 * app and stops the WebView, or returns false so the WebView loads it. Main-frame load failures
 * and lost connectivity both switch to the offline screen, which removes the WebView from
 * composition until it is composed again.
 */
package com.sollelio.sollelio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import kotlinx.coroutines.delay

/**
 * Renders the update prompt from the given info, showing a fallback message when info.message is
 * blank. The confirm button only passes info.downloadLink to onUpdateClick and does not close the
 * dialog itself. The back gesture, an outside tap and the "later" button all call onDismiss, so
 * the caller must hide the dialog in that callback.
 */
@Composable
fun UpdateDialog(info: MainActivity.UpdateInfo, onDismiss: () -> Unit, onUpdateClick: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "بروزرسانی جدید (${info.version})",
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = { Text(
            text = info.message.ifBlank { "نسخه جدیدی از برنامه در دسترس است." }
        )
        },
        confirmButton = {
            Button(
                onClick = { onUpdateClick(info.downloadLink) }
            ) { Text("دانلود و نصب", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("بعداً", fontWeight = FontWeight.Bold)
            }
        }
    )
}

/**
 * Hosts the WebView and switches between it and the offline screen. onWebViewReady receives the
 * WebView once its settings and clients are set and its load or restore has begun. When bundle is
 * non-null, the saved WebView state is restored and the start URL is not loaded.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(
    modifier: Modifier =Modifier,
    onWebViewReady: (WebView) -> Unit,
    bundle: android.os.Bundle? = null
) {
    // Starts as true so the spinner shows before the first callback arrives.
    var isLoading by remember { mutableStateOf(true) }
    var progress by remember { mutableStateOf(0) }
    // Set from three places: the ON_START observer, the polling loop and the main-frame error
    // callbacks; whichever writes last wins.
    var isOffline by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // بررسی اتصال به اینترنت در Lifecycle
    DisposableEffect(lifecycleOwner) {
        // Checks again on every ON_START, so returning to the foreground with a connection clears
        // an offline screen left by a page error.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                isOffline = !context.isConnected
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect is keyed on lifecycleOwner, so a new owner gets a fresh observer and the old
        // one is removed here rather than left registered.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // بررسی اتصال به صورت پریودیک
    LaunchedEffect(Unit) {
        // Polls every 5 seconds for as long as this composable stays in composition; the loop ends
        // only when the effect is cancelled. It changes the screen only when the connection
        // changes, so the offline screen of a page error stays until a retry or ON_START.
        var wasConnected: Boolean? = null
        while (true) {
            val connected = context.isConnected
            // wasConnected starts as null, so the first pass always writes isOffline; after that
            // it writes only on a connect or disconnect edge.
            if (connected != wasConnected) isOffline = !connected
            wasConnected = connected
            delay(5000)
        }
    }

    // صفحه حالت آفلاین
    if (isOffline) {
        // The retry button recreates the hosting activity only when the context is a
        // ComponentActivity; with any other context the tap does nothing.
        Column(
            modifier = modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(" چو وصل نباشد، چه گویم، که نیست! ، 📡 اتصال اینترنت برقرار نیست", style = MaterialTheme.typography.bodyLarge)
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = { (context as? ComponentActivity)?.recreate() }) {
                Text("تلاش مجدد")
            }
        }
        // Returning early drops the WebView from composition, so when isOffline turns false the
        // AndroidView factory runs again and builds a new WebView.
        return
    }

    // Box stacks the spinner over the WebView instead of placing it beside it.
    Box(modifier = modifier.fillMaxSize()) {
        // The factory runs once each time this view enters composition; recompositions reuse the
        // same WebView, and its callbacks keep writing the Compose state captured here.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    // Cookies are accepted for this WebView's own sites, but third-party cookies
                    // are refused for it.
                    cookieManager.setAcceptThirdPartyCookies(this, false)

                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        cacheMode = WebSettings.LOAD_DEFAULT
                        allowFileAccess = true
                        setSupportZoom(true)
                        builtInZoomControls = true
                        displayZoomControls = false
                        // Without multiple-window support the WebView does not call
                        // onCreateWindow, and target=_blank or window.open links would not reach
                        // the handler below.
                        setSupportMultipleWindows(true)
                    }

                    webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            progress = newProgress
                            // Progress above 5 turns the spinner back on even if onPageFinished
                            // cleared it, and reaching 100 clears it again.
                            if (newProgress > 5) isLoading = true
                            if (newProgress >= 100) isLoading = false
                        }

                        override fun onCreateWindow(
                            view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
                        ): Boolean {
                            isLoading = true
                            // Returning false declines the new window, so the popup request is
                            // dropped.
                            val ctx = view?.context ?: return false
                            // This popup WebView is never added to the layout; it exists only to
                            // catch the URL of the popup's first navigation.
                            val newWebView = WebView(ctx).apply {
                                settings.javaScriptEnabled = true
                                webViewClient = object : WebViewClient() {
                                    override fun onPageStarted(v: WebView?, url: String?, favicon: Bitmap?) {
                                        // The popup only forwards its navigation: a link that
                                        // handleExternalUrl takes leaves the main WebView as it
                                        // was, and any other link opens in the main WebView.
                                        url?.let { urlStr -> if (handleExternalUrl(ctx, urlStr)) isLoading = false else view.loadUrl(urlStr) }
                                    }
                                }
                            }
                            // The transport hands newWebView to the WebView, and sendToTarget must
                            // come after transport.webView is set so the popup's navigation is
                            // routed into it.
                            val transport = resultMsg?.obj as WebView.WebViewTransport
                            transport.webView = newWebView
                            resultMsg?.sendToTarget()
                            return true
                        }
                    }

                    webViewClient = object : WebViewClient() {
                        // Older API levels call only this String overload; newer ones call the
                        // WebResourceRequest overload below, so both give the same result.
                        @Deprecated("Deprecated in Java")
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                            // Returning true cancels the WebView's own load because another app
                            // took the link; false lets the WebView load it, and the spinner turns
                            // on.
                            val handled = handleExternalUrl(view.context, url)
                            if (!handled) isLoading = true
                            return handled
                        }

                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val url = request.url.toString()
                            val handled = handleExternalUrl(view.context, url)
                            if (!handled) isLoading = true
                            return handled
                        }

                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            isLoading = true
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            isLoading = false
                            // Writes cookies to persistent storage after every finished page, so a
                            // login session survives the app process being killed.
                            CookieManager.getInstance().flush()
                            // Matching "dashboard" or "profile" anywhere in the URL only writes a
                            // debug log; it changes no state.
                            if (url?.contains("dashboard") == true || url?.contains("profile") == true) {
                                android.util.Log.d("WebView", "User logged in, cookies saved.")
                            }
                        }

                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            // Failed subresources such as images or scripts are ignored; only a
                            // main-frame failure replaces the page with the offline screen.
                            if (request?.isForMainFrame == true) {
                                isLoading = false
                                isOffline = true
                            }
                        }

                        override fun onReceivedHttpError(
                            view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
                        ) {
                            // Any HTTP error status on the main document, for example 404 or 500,
                            // also shows the offline screen, even though the device is connected.
                            if (request?.isForMainFrame == true) {
                                isLoading = false
                                isOffline = true
                            }
                        }
                    }

                    // بازیابی حالت WebView
                    if (bundle != null) {
                        // Restoring a saved state brings back the history and current page, so the
                        // start URL is not loaded a second time.
                        restoreState(bundle)
                    } else {
                        isLoading = true
                        loadUrl("https://webapp.example")
                    }

                    // Called last, so the caller gets a WebView that is fully configured and
                    // already loading.
                    onWebViewReady(this)
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // نشانگر بارگذاری
        if (isLoading) {
            // The spinner is drawn over the WebView at the top centre; the WebView underneath
            // stays visible.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp).padding(top = 16.dp),
                    color = Color.Black, // رنگ مشکی
                    strokeWidth = 3.dp   // ضخامت نوار
                )
            }
        }
    }
}


// تابع helper برای بررسی اتصال اینترنت
private val Context.isConnected: Boolean
    get() {
        // Result is true only when there is an active network whose capabilities include
        // NET_CAPABILITY_INTERNET; with no active network the capabilities are null and the result
        // is false.
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

/**
 * Sends known schemes and hosts to outside apps and returns true, so the caller must stop the
 * WebView from loading the link; it returns false for every other URL. Checks run in order and the
 * first match wins, so "geo:35,51" never reaches the maps-URL check. Scheme and host are
 * lowercased, and a missing part becomes an empty string that matches none of the comparisons.
 */
internal fun handleExternalUrl(ctx: Context, urlStr: String): Boolean {
    val uri = Uri.parse(urlStr)
    val scheme = uri.scheme?.lowercase() ?: ""
    val host = uri.host?.lowercase() ?: ""

    // --- پیامک / SMS / MMS ---
    when (scheme) {
        "sms", "smsto", "mms", "mmsto" -> {
            // A failed launch, such as no SMS app, shows a toast, but the function still returns
            // true, so the WebView never loads the sms: link.
            try {
                val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                ctx.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(ctx, "برنامه پیامک پیدا نشد", Toast.LENGTH_SHORT).show()
            }
            return true
        }
    }

    // --- WhatsApp ---
    if (urlStr.startsWith("https://wa.me/", ignoreCase = true) ||
        urlStr.startsWith("whatsapp://", ignoreCase = true)) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(ctx, "اپلیکیشن مورد نیاز پیدا نشد", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    // --- Eitaa ---
    if (urlStr.startsWith("https://eitaa.com/", ignoreCase = true) ||
        urlStr.startsWith("eitaa://", ignoreCase = true)) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(ctx, "اپلیکیشن مورد نیاز پیدا نشد", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    // --- Instagram ---
    if (urlStr.startsWith("instagram://", ignoreCase = true) ||
        host == "instagram.com" ||
        host == "www.instagram.com" ||
        host == "l.instagram.com") {
        // The first try is pinned to the Instagram package; if that launch throws, the second try
        // has no package so any handler, such as a browser, can open it. The toast appears only if
        // both launches fail.
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                setPackage("com.instagram.android")
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e2: Exception) {
                Toast.makeText(ctx, "Instagram پیدا نشد", Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    // --- تماس تلفنی ---
    if (scheme == "tel" || scheme == "callto" || urlStr.startsWith("tel:", ignoreCase = true)) {
        try {
            // Non-tel schemes are rewritten for the dialer, for example "callto:123" has
            // schemeSpecificPart "123" and becomes "tel:123". ACTION_DIAL only opens the dialer
            // and does not place the call.
            val dialUri = if (scheme == "tel") uri
            else Uri.parse("tel:" + uri.schemeSpecificPart)
            val intent = Intent(Intent.ACTION_DIAL, dialUri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(ctx, "برنامه تماس پیدا نشد", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    // --- نقشه ---
    if (scheme == "geo") {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // No BROWSABLE category here, unlike most branches; the fallback below also has no
                // package, so any app that handles geo: URIs may open it.
                setPackage("com.google.android.apps.maps")
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e2: Exception) {
                Toast.makeText(ctx, "Google Maps پیدا نشد", Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    if (urlStr.contains("maps.google.com", true) ||
        urlStr.contains("google.com/maps", true) ||
        urlStr.contains("goo.gl/maps", true) ||
        (host == "www.google.com" && urlStr.contains("/maps/", true))) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage("com.google.android.apps.maps")
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e2: Exception) {
                Toast.makeText(ctx, "Google Maps پیدا نشد", Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    // --- LinkedIn ---
    if (urlStr.startsWith("linkedin://", ignoreCase = true) ||
        urlStr.startsWith("https://www.linkedin.com/", ignoreCase = true) ||
        urlStr.startsWith("http://www.linkedin.com/", ignoreCase = true) ||
        host == "linkedin.com" || host == "www.linkedin.com" || host == "m.linkedin.com" || host == "lnkd.in") {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                setPackage("com.linkedin.android")
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e2: Exception) {
                Toast.makeText(ctx, "LinkedIn پیدا نشد", Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    // --- Aparat ---
    if (urlStr.startsWith("https://www.aparat.com/", ignoreCase = true) ||
        urlStr.startsWith("http://www.aparat.com/", ignoreCase = true) ||
        urlStr.startsWith("aparat://", ignoreCase = true)) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                setPackage("com.aparat")
            }
            // This branch checks resolveActivity before launching instead of relying on
            // exceptions; it tries two package names in turn and then an intent with no package.
            // The catch covers only a failure of the final launch.
            if (intent.resolveActivity(ctx.packageManager) != null) {
                ctx.startActivity(intent)
            } else {
                val fallback = Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    setPackage("com.sabaidea.aparat")
                }
                if (fallback.resolveActivity(ctx.packageManager) != null) {
                    ctx.startActivity(fallback)
                } else {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        } catch (e: Exception) {
            Toast.makeText(ctx, "Aparat پیدا نشد", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    // --- Pinterest ---
    if (urlStr.startsWith("pinterest://", ignoreCase = true) ||
        urlStr.startsWith("https://www.pinterest.com/", ignoreCase = true) ||
        urlStr.startsWith("http://www.pinterest.com/", ignoreCase = true) ||
        host == "pinterest.com" || host == "www.pinterest.com" ||
        host == "pin.it" || host.endsWith("pinterest.app.link")) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                setPackage("com.pinterest")
            }
            // When no Pinterest activity resolves, the link opens with any handler; the toast
            // appears only if that launch throws.
            if (intent.resolveActivity(ctx.packageManager) != null) {
                ctx.startActivity(intent)
            } else {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        } catch (e: Exception) {
            Toast.makeText(ctx, "Pinterest پیدا نشد", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    // No rule matched, so the WebView loads the URL itself.
    return false
}

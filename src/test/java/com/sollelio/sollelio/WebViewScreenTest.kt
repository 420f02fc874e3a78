/*
 * Tests WebViewScreen as hosted by MainActivity. It covers the offline screen shown without
 * internet or after a main-frame load error, the retry button, and link routing through
 * shouldOverrideUrlLoading. It also covers popups opened through onCreateWindow. Callbacks are
 * called by hand on the clients that the shadow WebView recorded, and idle() then lets Compose
 * recompose before the semantics tree is read.
 */
package com.sollelio.sollelio

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class WebViewScreenTest {

    /**
     * Compared as a whole string with the screen's text, so any change to that text, including its
     * leading space, must be made here too.
     */
    private val offlineText = " چو وصل نباشد، چه گویم، که نیست! ، 📡 اتصال اینترنت برقرار نیست"
    /**
     * Each read removes and returns the application's next started intent, so two reads give
     * different results.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * A fixed GET request whose only varying parts are the URL and the main-frame flag that error
     * handling checks.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun offlineScreenShowsWithoutInternetAndItsButtonRecreatesTheActivity() {
        // Offline, launch adds no internet capability, so only the offline screen composes and no
        // WebView exists.
        val controller = launch(online = false)
        assertTrue(texts(controller).containsAll(listOf(offlineText, "تلاش مجدد")))
        assertNull(webView(controller))

        val before = controller.get()
        // The Choreographer that launch paused is released, so frames run during the recreation
        // that the click starts.
        ShadowChoreographer.setPaused(false)
        click(controller, "تلاش مجدد")
        idle()
        // A different instance from controller.get() shows the activity was recreated.
        assertNotSame(before, controller.get())
        close(controller)
    }

    @Test
    fun mainFrameErrorsShowTheOfflineScreenAndSubFrameErrorsDoNot() {
        val controller = launch()
        var webView = webView(controller)!!
        // A sub-frame error, here with a null error object, leaves the WebView in place.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://webapp.example/a.png", false), null)
        idle()
        assertNotNull(webView(controller))

        // A main-frame error replaces the WebView with the offline screen.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://webapp.example"), null)
        idle()
        assertTrue(offlineText in texts(controller))
        // Still online, the 5 s poll leaves the page error's offline screen in place.
        repeat(70) { Thread.sleep(100); idle(100) }
        assertTrue(offlineText in texts(controller))

        // Online all along, the check at ON_START brings a fresh WebView back.
        controller.pause().stop().start().resume()
        // idle() lets the ON_START check recompose the screen. The WebView is looked up again
        // because the old one is gone.
        idle()
        webView = webView(controller)!!
        // A 404 on the main frame counts as a load error, just like onReceivedError.
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)
        shadowOf(webView).webViewClient.onReceivedHttpError(webView, request("https://webapp.example"), notFound)
        idle()
        assertTrue(offlineText in texts(controller))
        close(controller)
    }

    @Test
    fun linksGoToOtherAppsAndOrdinaryPagesStayInTheWebView() {
        val controller = launch()
        val webView = webView(controller)!!
        val client = shadowOf(webView).webViewClient
        // true means the WebView does not load the link, and an intent carrying it is started
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://wa.me/989120000000")))
        assertEquals("https://wa.me/989120000000", started.dataString)

        // A page on the app's own host returns false, stays in the WebView, and starts no intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://webapp.example/shop")))
        assertNull(started)
        close(controller)
    }

    @Test
    fun popupWindowHandsItsUrlToHandleExternalUrl() {
        val controller = launch()
        val webView = webView(controller)!!
        // The page finishes first, so the spinner is already off before the popup opens.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://webapp.example")
        // The popup WebView travels back inside this transport message. onCreateWindow must set it
        // and return true.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))

        val popup = transport.webView
        // The popup's first page start hands its URL on as an external link, so an intent is
        // started at once.
        shadowOf(popup).webViewClient.onPageStarted(popup, "https://wa.me/989120000000", null)
        assertEquals("https://wa.me/989120000000", started.dataString)
        idle()
        // Opening the popup does not bring the spinner back.
        assertFalse(spinnerShows(controller))
        close(controller)
    }
}

package com.sollelio.sollelio

import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private fun spinnerShows(controller: org.robolectric.android.controller.ActivityController<MainActivity>) =
        nodes(controller).any { SemanticsProperties.ProgressBarRangeInfo in it.config }

    // The README's start command runs this test: it writes target/screenshot.png.
    @Test
    fun startLoadsTheWebAppInAWebViewWithTheSpinnerWhileLoading() {
        val controller = launch()
        val webView = webView(controller)!!
        assertEquals("https://webapp.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(spinnerShows(controller))
        assertTrue(screenshot(controller, "screenshot").length() > 0)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://webapp.example")
        idle()
        assertTrue(!spinnerShows(controller))
        close(controller)
    }

    @Test
    fun recreatedActivityRestoresTheSavedPageAndBackWalksTheHistory() {
        val first = launch()
        val old = webView(first)!!
        shadowOf(old).pushEntryToHistory("https://webapp.example")
        shadowOf(old).pushEntryToHistory("https://webapp.example/news")
        val controller = recreateFromState(first)
        val webView = webView(controller)!!
        assertNotSame(old, webView)
        assertEquals("https://webapp.example/news", shadowOf(webView).lastLoadedUrl)
        assertEquals(2, webView.copyBackForwardList().size)

        shadowOf(webView).setCanGoBack(true)
        controller.get().onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(!controller.get().isFinishing)
        shadowOf(webView).setCanGoBack(false)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        close(controller)
    }
}

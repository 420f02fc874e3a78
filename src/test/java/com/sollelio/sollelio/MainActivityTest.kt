/*
 * Runs the whole MainActivity through the TestHost helpers: launch, recreation, dialog waits and
 * queries on the Compose semantics tree. The update tests point MainActivity.updateUrl at an
 * UpdateServerStub before launch. Its document offers another version, the same version, or is
 * missing so the server answers 404. awaitDialog polls in real time because readUpdateInfo reads
 * on Dispatchers.IO, not on the idled main looper.
 */
package com.sollelio.sollelio

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    // The README's start command runs this test: the stand-in update server offers another version,
    // and target/screenshot.png shows the update dialog over the app.
    @Test
    fun startLoadsTheWebAppInAWebViewWithTheSpinnerWhileLoading() = UpdateServerStub(
        """{"version": "2.0", "message": "نسخه ۲.۰ با امکانات تازه آماده است.", "downloadLink": "https://webapp.example/app.apk"}"""
    ).use { server ->
        MainActivity.updateUrl = server.url
        // launch pauses the Choreographer and reports a network with internet capability, so the
        // WebView rather than the offline screen is composed.
        val controller = launch()
        val webView = webView(controller)!!
        assertEquals("https://webapp.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The spinner shows until onPageFinished is delivered.
        assertTrue(spinnerShows(controller))
        assertTrue(awaitDialog(controller))
        // The screenshot holds the activity and the dialog centred on top. Only a non-empty file
        // is checked.
        assertTrue(screenshot(controller, "screenshot").length() > 0)

        // The page finishing is delivered by hand on the client the shadow WebView recorded.
        // idle() then lets Compose drop the spinner.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://webapp.example")
        idle()
        assertFalse(spinnerShows(controller))
        close(controller)
    }

    @Test
    fun recreatedActivityRestoresTheSavedPageAndBackWalksTheHistory() {
        val first = launch()
        val old = webView(first)!!
        // Two history entries give saveState a back/forward list to write into the bundle.
        shadowOf(old).pushEntryToHistory("https://webapp.example")
        shadowOf(old).pushEntryToHistory("https://webapp.example/news")
        // Saves the state into a bundle, destroys the first activity and builds a new one from
        // that bundle.
        val controller = recreateFromState(first)
        val webView = webView(controller)!!
        // The WebView is a new instance. Its last loaded URL and its two-entry history show the
        // saved state came back.
        assertNotSame(old, webView)
        assertEquals("https://webapp.example/news", shadowOf(webView).lastLoadedUrl)
        assertEquals(2, webView.copyBackForwardList().size)

        // While the WebView can go back, back presses call goBack and the activity stays open.
        // Once it cannot, super.onBackPressed finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        controller.get().onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(!controller.get().isFinishing)
        shadowOf(webView).setCanGoBack(false)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        close(controller)
    }

    @Test
    fun updateDialogShowsTheNewVersionAndItsDownloadButtonOpensTheLink() = UpdateServerStub(
        """{"version": "2.0", "message": " ", "downloadLink": "https://webapp.example/app.apk"}"""
    ).use { server ->
        MainActivity.updateUrl = server.url
        val controller = launch()
        assertTrue(awaitDialog(controller))
        // The document's message is a single space, and the dialog is expected to show its fixed
        // default line instead.
        assertTrue(texts(controller).containsAll(listOf("بروزرسانی جدید (2.0)", "نسخه جدیدی از برنامه در دسترس است.")))

        // Clicks the clickable node whose subtree shows the button text.
        click(controller, "دانلود و نصب")
        idle()
        val intent = shadowOf(controller.get().application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://webapp.example/app.apk", intent.dataString)
        // One root left means the dialog closed, because onUpdateClick sets updateInfo back to
        // null.
        assertEquals(1, roots(controller).size)
        close(controller)
    }

    @Test
    fun noUpdateDialogForTheSameVersionOrAnHttpError() = UpdateServerStub(
        """{"version": "1.0", "message": "", "downloadLink": "https://webapp.example/app.apk"}"""
    ).use { server ->
        for (url in listOf(server.url, server.url.replace("update.json", "missing.json"))) {
            MainActivity.updateUrl = url
            val controller = launch()
            // The shorter 1500 ms wait suffices to expect no dialog. The document's "1.0" is meant
            // to equal the installed versionName.
            assertFalse(url, awaitDialog(controller, 1500))
            close(controller)
        }
    }
}

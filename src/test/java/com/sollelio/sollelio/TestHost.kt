package com.sollelio.sollelio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

// Runs MainActivity in Robolectric with the Choreographer paused, so the spinner's frames advance
// only as far as idle() moves the clock (the 5 s connection loop's delay runs in real time).
fun launch(online: Boolean = true): ActivityController<MainActivity> {
    ShadowChoreographer.setPaused(true)
    // With 16 ms frames, each 100 ms step of idle() advances about six frames.
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    if (online) {
        // With online = false, the shadow's network capabilities are left as they were.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
    // setup() runs create through visible with no saved state; idle then lets composition, effects
    // and the first WebView callbacks run.
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

// Re-creates the activity by hand from its saved state, as Android does after it was killed.
fun recreateFromState(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
    val bundle = Bundle()
    // This calls MainActivity.onSaveInstanceState, which adds the WebView's history to the bundle.
    controller.saveInstanceState(bundle)
    close(controller)
    // Every lifecycle step gets the same bundle, so onCreate sees it as savedInstanceState and
    // WebViewScreen restores from it.
    return Robolectric.buildActivity(MainActivity::class.java).create(bundle).start()
        .restoreInstanceState(bundle).postCreate(bundle).resume().visible().also { idle() }
}

fun idle(millis: Long = 500) {
    // Moves in 100 ms steps and drops any remainder: idle(250) idles 200 ms, and anything under
    // 100 idles nothing.
    repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
}

fun close(controller: ActivityController<MainActivity>) {
    controller.pause().stop().destroy()
    idle(200)
}

// The screen's roots: the activity's window and the latest dialog's, if one shows.
fun roots(controller: ActivityController<MainActivity>): List<View> =
    listOfNotNull(controller.get().window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun webView(controller: ActivityController<MainActivity>): WebView? =
    views(controller.get().window.decorView).filterIsInstance<WebView>().firstOrNull()

fun nodes(controller: ActivityController<MainActivity>): List<SemanticsNode> {
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
    // Only Compose host views implement ViewRootForTest. The unmerged tree keeps a button's text
    // as a separate child node.
    return roots(controller).flatMap { views(it) }.filterIsInstance<ViewRootForTest>()
        .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

val SemanticsNode.texts: List<String>
    get() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun spinnerShows(controller: ActivityController<MainActivity>) =
    nodes(controller).any { SemanticsProperties.ProgressBarRangeInfo in it.config }

fun texts(controller: ActivityController<MainActivity>): List<String> = nodes(controller).flatMap { it.texts }

// Clicks the clickable node whose subtree shows the given text.
fun click(controller: ActivityController<MainActivity>, text: String) {
    fun shows(node: SemanticsNode): Boolean = text in node.texts || node.children.any { shows(it) }
    // Parents come before children, so an enclosing clickable node that shows the text wins over
    // the button. first throws if no node matches.
    nodes(controller).first { SemanticsActions.OnClick in it.config && shows(it) }
        .config[SemanticsActions.OnClick].action!!.invoke()
}

// Draws the activity, and a showing dialog centred on top, into target/NAME.png.
fun screenshot(controller: ActivityController<MainActivity>, name: String): File {
    val views = roots(controller)
    // Sized from the activity's window, which must already be laid out; a zero width makes
    // createBitmap throw.
    val bitmap = Bitmap.createBitmap(views[0].width, views[0].height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    views.forEach { view ->
        canvas.save()
        // For example, a 900 px wide dialog on a 1080 px bitmap starts at x = 90, while the
        // activity's own window gets offset 0.
        canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
        view.draw(canvas)
        canvas.restore()
    }
    // The target directory must already exist, or opening the stream throws.
    return File("target/$name.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

// Waits, in real time as the update document is read off the main thread, for a dialog to show.
fun awaitDialog(controller: ActivityController<MainActivity>, millis: Long = 5000): Boolean {
    // 5000 ms gives 100 rounds, each sleeping 50 ms of real time and idling the looper for 100 ms.
    repeat((millis / 50).toInt()) {
        if (roots(controller).size > 1) return true
        Thread.sleep(50)
        idle(100)
    }
    return false
}

/*
 * Checks handleExternalUrl on a plain Robolectric Activity. Every URL must be claimed with true,
 * and the intent that the shadow activity recorded is compared for action, data and target
 * package. installApp registers a resolvable activity with the shadow package manager, so rules
 * that look for an installed app take their app branch. With checkActivities on, intents that
 * resolve to nothing fail to start, which exposes the retry-without-package path and the toast.
 */
package com.sollelio.sollelio

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HandleExternalUrlTest {

    /**
     * A plain Activity is used, so no WebView or update check runs alongside these calls.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    // Hands the URL on as the WebView does and returns the intent it started, if any.
    private fun open(url: String): Intent? {
        // The URL is the assertion message, so a failure names the rule that did not claim its
        // link.
        assertTrue(url, handleExternalUrl(activity, url))
        // nextStartedActivity removes the intent it returns, so each open sees only its own
        // intent, or null when nothing started.
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * An intent without a package registers under "any.app", which makes it an implicit handler
     * that any app may supply.
     */
    private fun installApp(intent: Intent) = shadowOf(activity.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = intent.`package` ?: "any.app"; name = "Main" } })

    /**
     * Builds the browsable VIEW intent with an explicit package, the shape an app lookup through
     * resolveActivity must match.
     */
    private fun browsable(url: String, pkg: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(pkg)

    @Test
    fun eachRuleStartsItsIntent() {
        val maps = "com.google.android.apps.maps"
        // Each triple is the URL, the expected action and the expected package, where null means
        // the intent names no app.
        listOf(
            Triple("smsto:09120000000", Intent.ACTION_SENDTO, null),
            Triple("https://wa.me/989120000000", Intent.ACTION_VIEW, null),
            Triple("eitaa://channel", Intent.ACTION_VIEW, null),
            Triple("https://www.instagram.com/p/1", Intent.ACTION_VIEW, "com.instagram.android"),
            Triple("tel:09120000000", Intent.ACTION_DIAL, null),
            Triple("geo:35.7,51.4", Intent.ACTION_VIEW, maps),
            Triple("https://maps.google.com/?q=tehran", Intent.ACTION_VIEW, maps),
            Triple("https://lnkd.in/abc", Intent.ACTION_VIEW, "com.linkedin.android"),
        ).forEach { (url, action, pkg) ->
            val intent = open(url)!!
            // Comparing the values as lists reports all three mismatches for a URL at once.
            assertEquals(url, listOf(action, url, pkg), listOf(intent.action, intent.dataString, intent.`package`))
        }
        // A callto: link is rewritten to the tel: form before dialing.
        assertEquals("tel:09120000000", open("callto:09120000000")!!.dataString)
    }

    @Test
    fun aparatAndPinterestTryTheirAppsThroughResolveActivityThenAnyApp() {
        val aparat = "https://www.aparat.com/v/abc"
        // With no app registered, the link still opens, but with no package.
        assertNull(open(aparat)!!.`package`)
        installApp(browsable(aparat, "com.sabaidea.aparat"))
        assertEquals("com.sabaidea.aparat", open(aparat)!!.`package`)
        installApp(browsable(aparat, "com.aparat"))
        // Once both packages resolve, com.aparat is the one chosen, so it is looked up ahead of
        // com.sabaidea.aparat.
        assertEquals("com.aparat", open(aparat)!!.`package`)

        val pinterest = "https://pin.it/abc"
        assertNull(open(pinterest)!!.`package`)
        installApp(browsable(pinterest, "com.pinterest"))
        assertEquals("com.pinterest", open(pinterest)!!.`package`)
    }

    @Test
    fun missingAppIsRetriedWithoutItsPackageAndNoAppAtAllShowsAToast() {
        // Makes startActivity throw when nothing resolves the intent, instead of recording it
        // regardless.
        shadowOf(activity.application).checkActivities(true)
        val instagram = "https://www.instagram.com/p/1"
        // With neither the app nor any implicit handler present, nothing starts and a toast is
        // shown.
        assertNull(open(instagram))
        assertEquals("Instagram پیدا نشد", ShadowToast.getTextOfLatestToast())

        // Registering an implicit handler lets the retry without a package succeed, as the null
        // package below shows.
        installApp(Intent(Intent.ACTION_VIEW, Uri.parse(instagram)))
        val intent = open(instagram)!!
        assertEquals(instagram, intent.dataString)
        assertNull(intent.`package`)
    }
}

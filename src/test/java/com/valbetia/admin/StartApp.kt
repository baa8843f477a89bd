/*
 * Launches whatever activity the manifest names for the launcher and prints each non-empty text of
 * its Compose screen.
 */
package com.valbetia.admin

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as the launcher does and prints its home screen. Run: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        // The activity class is loaded by the name in the launch intent, so this test follows any
        // change of launcher.
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        println("Started ${cls.simpleName}; its screen shows:")
        composeTexts(activity).forEach { println("  $it") }
    }
}

/*
 * Starts the app the way the launcher does, on a 1280×720 landscape screen. It checks that the
 * application object is SMEApplication and builds the activity named by the package's launch
 * intent. It then runs the splash's delayed work and builds the activity the splash started.
 * Finally it dismisses the main screen's first dialog and renders the whole window into a PNG.
 */
package com.beldavex.smeseq

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as the launcher does, through SMEApplication and the splash, and saves the main
 * screen as target/main-screen.png (the README's start command runs this class alone).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun splashHandsOverToTheMainScreen() {
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi")
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context is SMEApplication)
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // Advances the main looper's fake clock by 3.5 s, so that work the splash posted with a
        // delay runs; the assertions below expect the hand-over to have happened within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // The main screen is built from the very intent the splash started, so any extras the
        // splash put on it reach the activity.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        // Idling lets updates posted after the dismissal reach the views before the project name
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppRepository.getCurrentProjectName(), main.findViewById<TextView>(R.id.tvProjectName).text.toString())

        val root = main.window.decorView
        // The decor view has a laid-out size only because visible() attached and measured it; an
        // ARGB_8888 bitmap of that size captures the whole screen.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test's working directory; PNG is lossless, so the quality
        // argument of 100 does not change the output.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
